package interfaces.listeners;

/**
 * Callback that receives a single flag telling whether it is safe to continue.
 */
public interface UnlockListener {
    void onUnlocked(boolean safeToContinue);
}
