/*
 * Dialog fragment base that only adds a getActivity() accessor, whose result may be null.
 */
package dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class SmallScreenDialog extends DialogFragment {

    public FragmentActivity getNonNullActivity() {
        return getActivity();
    }
}
