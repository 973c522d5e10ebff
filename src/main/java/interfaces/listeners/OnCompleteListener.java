/*
 * Callback pair signalling whether an operation completed or failed, with no payload.
 */
package interfaces.listeners;

public interface OnCompleteListener {
    void onCompleted();

    void onFailed();
}
