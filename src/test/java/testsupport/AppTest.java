package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.fragment.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import activities.ActivityMain;
import stubserver.LocalServers;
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

    /** Taps the row with this item id in the latest pop-up menu; false when no such row shows. */
    public static boolean clickPopup(int itemId) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return true;
            }
        }
        return false;
    }

    /** 10:00 on the day that many days back, so day counts don't depend on the hour of the run. */
    public static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
    }

    /** Starts the replacement servers (stubs/stubserver) on a free port and points the app at them. */
    public static LocalServers startServers(File templates) throws IOException {
        // The storage server keeps its files in a folder Robolectric removes after the test.
        LocalServers servers = LocalServers.start(0, templates, RuntimeEnvironment.getApplication().getDir("storage_server", 0));
        System.setProperty("local.server.url", servers.url());
        return servers;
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
