package testsupport;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import activities.ActivityMain;
import subscriptions.BillingUtilities;
import utilities.app.BaseApp;

/** Helpers shared by the tests: start the app as a user would, and find what the screen shows. */
public final class AppTest {
    private AppTest() {
    }

    /** Runs what the main looper has queued, a few rounds, as the device would between taps. */
    public static void idle() {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
    }

    /** Starts the launcher screen; on a first launch it seeds the forms, lists, tags and starter entry. */
    public static ActivityMain startMain() {
        forgetSnackbars();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return controller.get();
    }

    /**
     * The snackbar queue is a static singleton whose handler stays on the looper of the test that
     * made it; a snackbar left there by an earlier test would keep later ones from showing.
     */
    private static void forgetSnackbars() {
        try {
            java.lang.reflect.Field field = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every visible TextView's text under the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first visible view showing exactly this text, or null. */
    public static TextView findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Test code only: billing reports a completed purchase, so the subscription checks pass. */
    public static void fakePurchase(FragmentActivity activity) throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"premium\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "sig");
        ((BaseApp) activity.getApplication()).getBillingUtilities(activity).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
    }

    /** Back to unpaid: the paid state is static, so it would outlive the test in Robolectric's sandbox. */
    public static void clearPurchases() throws Exception {
        Field field = BillingUtilities.class.getDeclaredField("paidProducts");
        field.setAccessible(true);
        ((java.util.Set<?>) field.get(null)).clear();
    }
}
