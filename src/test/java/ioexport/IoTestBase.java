package ioexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;


import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import activities.ActivityMain;
import database.LogEntry;
import io.realm.Realm;
import io.realm.RealmResults;
import mirovan.tpsllc.peiggs.mirovan.R;
import stubserver.LocalServers;
import subscriptions.DialogSubscribe;
import testsupport.AppTest;

/** What the import/export tests share: the app as a user drives it, the system file picker, the servers. */
abstract class IoTestBase {
    ActivityMain activity;
    LocalServers servers;

    @After
    public void tearDown() throws Exception {
        if (servers != null) servers.stop();
        System.clearProperty("local.server.url");
        AppTest.clearPurchases();
    }

    /** Starts the replacement servers on a free port and points the app at them. */
    void startServers() throws Exception {
        servers = AppTest.startServers(new File("stubs/stubserver/templates"));
    }

    /** Launches the app and opens a page of its settings. */
    void openSettings(int page) {
        activity = AppTest.startMain();
        shadowOf(activity).clickMenuItem(R.id.action_edit_forms);
        AppTest.idle();
        tap(page);
    }

    /** Taps a view of the screen or, failing that, of the dialog on top. */
    void tap(int id) {
        View view = activity.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((view == null || !view.isShown()) && dialog != null && dialog.findViewById(id) != null) view = dialog.findViewById(id);
        view.performClick();
        AppTest.idle();
    }

    /** Answers the file picker the app opened, as the system picker does, with a content Uri to the file. */
    File pick(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().setData(FileProvider.getUriForFile(activity, "journald.com.techproductstrategy.www.fileprovider", file));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        AppTest.idle();
        return file;
    }

    File cacheFile(String name) {
        return new File(activity.getCacheDir(), name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Idles the app until the condition holds (work on other threads included), at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppTest.idle();
        }
        AppTest.idle();
    }

    /** After a restore the app restarts itself: launches the activity it asked for. */
    ActivityMain relaunch() throws InterruptedException {
        waitFor(activity::isFinishing);
        Intent restart;
        do restart = shadowOf(activity).getNextStartedActivity();
        while (restart.getComponent() == null);
        activity = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
        AppTest.idle();
        return activity;
    }

    /** Relaunches after a restore: the app holds that many entries and tells what happened. */
    void relaunchShows(int entryCount, String notice) throws InterruptedException {
        relaunch();
        assertEquals(entryCount, entries().size());
        assertNotNull(AppTest.findText(activity, notice));
    }

    static RealmResults<LogEntry> entries() {
        return Realm.getDefaultInstance().where(LogEntry.class).findAll();
    }

    static void deleteEntries() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(LogEntry.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /** A paid job was refused: the subscription page is on top instead. */
    void assertSubscriptionOffered() {
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogSubscribe));
    }

    /** Billing reports a completed subscription purchase, as the store would after a payment. */
    void pay() throws Exception {
        AppTest.fakePurchase(activity);
    }
}
