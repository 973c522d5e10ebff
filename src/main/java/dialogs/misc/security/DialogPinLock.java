/*
 * Shows a full-screen four-digit PIN pad and compares the entered digits with the "pin" value in
 * the default shared preferences. The caller picks the outcome by setting one field: context (lock
 * screen via showDialog), unlockListener (kiosk exit, auto-closing after 60 s) or
 * dialogPinLockSettings (settings confirmation). On success these are checked in that order. The
 * static isLocked is set when the view is created unless isSettings is true, and cleared by a
 * successful unlock. After three wrong entries, outside listener mode, a recovery button appears
 * that mails a freshly generated PIN and stores it once the mail request succeeds.
 */
package dialogs.misc.security;

import activities.ActivityMain;
import activities.abstracts.AbstractActivity;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import dialogs.FullScreenDialog;

import interfaces.listeners.UnlockListener;

import java.security.SecureRandom;

import mirovan.tpsllc.peiggs.mirovan.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import utilities.misc.CommonMethods;

public class DialogPinLock extends FullScreenDialog implements View.OnClickListener {
    public static boolean ignoreNextLock = false;
    /**
     * Static, so it is shared by all instances and outlives this fragment.
     */
    public static boolean isLocked = false;
    public AbstractActivity context;
    public ActivityMain activityMain;
    public UnlockListener unlockListener;
    public DialogPinLockSettings dialogPinLockSettings;
    private View view;
    /**
     * Digits typed so far, 0 to 4 characters.
     */
    private String pin = "";
    /**
     * Never reset. The recovery button appears only when this reaches exactly 3.
     */
    private int failedAttempts = 0;
    public boolean isSettings = false;
    /**
     * Pops two back-stack entries and restores the settings title before dialogPinLockSettings is
     * notified.
     */
    private void backout() {
        FragmentManager fm = getNonNullActivity().getSupportFragmentManager();
        String title = getNonNullActivity().getString(R.string.settings_title);
        ActionBar ab = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(title);
        fm.popBackStack();
        fm.popBackStack();
    }

    /**
     * x from 1 to 4 selects a bubble; any other value does nothing. Each call loads a fresh
     * drawable and tints it.
     */
    private void clearIndicator(int x) {
        switch (x) {
            case 1:
                ImageView imageView1 = view.findViewById(R.id.indicator1);
                Drawable drawable1 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble);
                imageView1.setImageDrawable(legacyTint(drawable1));
                break;
            case 2:
                ImageView imageView2 = view.findViewById(R.id.indicator2);
                Drawable drawable2 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble);
                imageView2.setImageDrawable(legacyTint(drawable2));
                break;
            case 3:
                ImageView imageView3 = view.findViewById(R.id.indicator3);
                Drawable drawable3 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble);
                imageView3.setImageDrawable(legacyTint(drawable3));
                break;
            case 4:
                ImageView imageView4 = view.findViewById(R.id.indicator4);
                Drawable drawable4 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble);
                imageView4.setImageDrawable(legacyTint(drawable4));
                break;
        }
    }

    /**
     * In settings mode isLocked is left as it was. The up button hidden in onCreateView for lock
     * mode is restored here.
     */
    private void complete() {
        if (!isSettings) {
            isLocked = false;
        }
        ActionBar actionBar = context.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        finish();
    }

    /**
     * Digits past the fourth are ignored, and the fourth triggers login at once. For example, "12"
     * plus "3" gives "123" and fills bubble 3.
     */
    private void enterPinNumber(String num) {
        if (pin.length() < 4) {
            pin += num;
            setIndicator(pin.length());
            if (pin.length() == 4) login();
        }
    }

    public static boolean isPinlockLocked(AbstractActivity context) {
        return isLocked;
    }

    private void legacy() {
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable;
            drawable = view.findViewById(R.id.btn_forgot_password).getBackground();
            Drawable wrapDrawable = DrawableCompat.wrap(drawable);
            int color = CommonMethods.getColor(getNonNullActivity(), com.facebook.share.R.attr.colorPrimary);
            DrawableCompat.setTint(wrapDrawable, color);
            ViewCompat.setBackground(view.findViewById(R.id.btn_forgot_password), wrapDrawable);
        }
    }

    /**
     * Tints with the accent color on every API level, unlike legacy, which only acts below 21.
     */
    private Drawable legacyTint(Drawable drawable) {
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        int color = CommonMethods.getColor(getNonNullActivity(), com.facebook.share.R.attr.colorAccent);
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }

    private void login() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
        // "invalid" is the default when no PIN is stored. The pad only produces digits, so no
        // entry can match it.
        String expected = sp.getString("pin", "invalid");

        if (pin.equals(expected)) {
            // activityMain is told to unlock whichever success path follows.
            if (activityMain != null) activityMain.getListFragment().unlockSecurityCode();
            if (context != null) {
                complete();
            } else if (unlockListener != null) {
                unlockListener.onUnlocked(true);
            } else if (dialogPinLockSettings != null) {
                backout();
                dialogPinLockSettings.pinEntered();
            } else {
                Toast.makeText(getNonNullActivity(), R.string.pinlock_timed_out, Toast.LENGTH_LONG).show();
            }
        } else {
            // The bubbles are cleared after 100 ms, and each check re-reads pin. If a digit is
            // typed within that delay, pin has length 1 and bubble 1 stays filled.
            pin = "";
            new Handler().postDelayed(() -> {
                if (pin.length() < 1) clearIndicator(1);
                if (pin.length() < 2) clearIndicator(2);
                if (pin.length() < 3) clearIndicator(3);
                if (pin.length() < 4) clearIndicator(4);
            }, 100);
            view.findViewById(R.id.indicators).startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_shake));
            failedAttempts++;
            // Uses == rather than >=, so the button is revealed only on the third failure.
            if (failedAttempts == 3 && unlockListener == null) {
                Button btnForgotPassword = view.findViewById(R.id.btn_forgot_password);
                btnForgotPassword.setVisibility(View.VISIBLE);
                btnForgotPassword.startAnimation(AnimationUtils.loadAnimation(getNonNullActivity(), R.anim.anim_fade_in));
            }
        }
    }

    // Generates a new PIN, mails it to the recovery address and stores it
    private void sendEmail() {
        // Runs the network call off the UI thread. Any exception is printed and the stored PIN
        // stays as it was.
        new Thread(() -> {
            try {
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                String url = getNonNullActivity().getString(R.string.sendgrid_url);
                String[] pieces = new String[]{"SENDGRID_API_KEY_PLACEHOLDER"};
                StringBuilder pb = new StringBuilder();
                for (String s : pieces) {
                    pb.append(s);
                }
                String api = pb.toString();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getNonNullActivity());
                String recipient = sharedPreferences.getString("pin_email", "");
                String fromEmail = getNonNullActivity().getString(R.string.contact_email);
                String fromHandle = getNonNullActivity().getString(R.string.support_email_handle);
                // nextInt(9000) gives 0 to 8999, so adding 1000 yields 1000 to 9999: always four
                // digits, matching the pad.
                String newPin = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
                String subject = getString(R.string.email_pin_subject, newPin);
                String message = getNonNullActivity().getString(R.string.email_pin_message, newPin);
                OkHttpClient client = new OkHttpClient();
                // The JSON is assembled by hand; JSONObject.quote escapes and quotes each string
                // value.
                String json = "{\"personalizations\":[{\"to\":[{\"email\":" + JSONObject.quote(recipient) + "}],\"subject\":" + JSONObject.quote(subject) + "}]," +
                        "\"from\":{\"email\":" + JSONObject.quote(fromEmail) + ",\"name\":" + JSONObject.quote(fromHandle) + "}," +
                        "\"content\":[{\"type\":\"text/html\",\"value\":" + JSONObject.quote(message) + "}]}";
                RequestBody body = RequestBody.create(mediaType, json);
                Request request = new Request.Builder()
                        .url(utilities.io.LocalServer.url(url))
                        .addHeader("authorization", "Bearer " + api)
                        .addHeader("content-type", "application/json")
                        .post(body)
                        .build();
                // The response is closed by try-with-resources. A non-success status returns
                // before saving, so the old PIN stays valid.
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) return;
                }
                // The new PIN is stored only after a successful send; apply writes it
                // asynchronously.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pin", newPin);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * Mirror of clearIndicator using the filled bubble.
     */
    private void setIndicator(int x) {
        switch (x) {
            case 1:
                ImageView imageView1 = view.findViewById(R.id.indicator1);
                Drawable drawable1 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble_filled);
                imageView1.setImageDrawable(legacyTint(drawable1));
                break;
            case 2:
                ImageView imageView2 = view.findViewById(R.id.indicator2);
                Drawable drawable2 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble_filled);
                imageView2.setImageDrawable(legacyTint(drawable2));
                break;
            case 3:
                ImageView imageView3 = view.findViewById(R.id.indicator3);
                Drawable drawable3 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble_filled);
                imageView3.setImageDrawable(legacyTint(drawable3));
                break;
            case 4:
                ImageView imageView4 = view.findViewById(R.id.indicator4);
                Drawable drawable4 = ContextCompat.getDrawable(getNonNullActivity(), R.drawable.background_pin_bubble_filled);
                imageView4.setImageDrawable(legacyTint(drawable4));
                break;
        }
    }

    /**
     * Setting context makes a successful unlock call complete(). The fragment is added over the
     * activity content with a back-stack entry named after the login string.
     */
    public static void showDialog(AbstractActivity context, ActivityMain activityMain) {
        DialogPinLock dialogPinLock = new DialogPinLock();
        dialogPinLock.context = context;
        dialogPinLock.activityMain = activityMain;
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(android.R.id.content, dialogPinLock).addToBackStack(context.getString(R.string.login)).commit();
    }

    @Override
    public int getTitleID() {
        return R.string.login;
    }

    /**
     * The back key clears the bubble at the current length before trimming. For example, "123"
     * clears bubble 3, then becomes "12".
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_pin_0) {
            enterPinNumber("0");
        } else if (view.getId() == R.id.btn_pin_1) {
            enterPinNumber("1");
        } else if (view.getId() == R.id.btn_pin_2) {
            enterPinNumber("2");
        } else if (view.getId() == R.id.btn_pin_3) {
            enterPinNumber("3");
        } else if (view.getId() == R.id.btn_pin_4) {
            enterPinNumber("4");
        } else if (view.getId() == R.id.btn_pin_5) {
            enterPinNumber("5");
        } else if (view.getId() == R.id.btn_pin_6) {
            enterPinNumber("6");
        } else if (view.getId() == R.id.btn_pin_7) {
            enterPinNumber("7");
        } else if (view.getId() == R.id.btn_pin_8) {
            enterPinNumber("8");
        } else if (view.getId() == R.id.btn_pin_9) {
            enterPinNumber("9");
        } else if (view.getId() == R.id.btn_pin_back) {
            if (pin.length() > 0) {
                clearIndicator(pin.length());
                pin = pin.substring(0, pin.length() - 1);
            }
        } else if (view.getId() == R.id.btn_forgot_password) {
            Toast.makeText(getNonNullActivity(), R.string.recovery_email_sent, Toast.LENGTH_LONG).show();
            sendEmail();
            // Here view is the clicked button itself, so findViewById with its own id returns that
            // button. It is disabled so the mail is sent once per screen.
            Button button = view.findViewById(R.id.btn_forgot_password);
            button.setEnabled(false);
            button.setText(R.string.email_sent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A recreated instance pops itself off the back stack but still builds its view.
        if (savedInstanceState != null) getNonNullActivity().getSupportFragmentManager().popBackStack();
        view = inflater.inflate(R.layout.dialog_pin_lock, container, false);
        // Start with all four bubbles empty and tinted.
        legacy();
        clearIndicator(1);
        clearIndicator(2);
        clearIndicator(3);
        clearIndicator(4);
        Button btnForgotPassword = view.findViewById(R.id.btn_forgot_password);
        btnForgotPassword.setOnClickListener(this);
        // Lock mode hides the up arrow so the lock cannot be left that way; complete() shows it
        // again.
        if (context != null) {
            ActionBar ab = ((AppCompatActivity) getNonNullActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
                ab.setHomeAsUpIndicator(null);
            }
        }
        view.findViewById(R.id.btn_pin_0).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_1).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_2).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_3).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_4).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_5).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_6).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_7).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_8).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_9).setOnClickListener(this);
        view.findViewById(R.id.btn_pin_back).setOnClickListener(this);
        // Kiosk mode closes itself after 60 000 ms whether or not a PIN was entered.
        if (unlockListener != null) {
            final DialogPinLock dialogPinLock = this;
            new Handler().postDelayed(dialogPinLock::finish, 60000);
            TextView lblPinLockTitle = view.findViewById(R.id.lbl_pin_lock_title);
            lblPinLockTitle.setVisibility(View.VISIBLE);
            lblPinLockTitle.setText(R.string.exit_kiosk_with_pin);
        } else if (dialogPinLockSettings != null) {
            TextView lblPinLockTitle = view.findViewById(R.id.lbl_pin_lock_title);
            lblPinLockTitle.setVisibility(View.VISIBLE);
        }
        // Settings mode does not mark the app as locked.
        if (!isSettings) isLocked = true;
        return view;
    }

    @Override
    public void onResume() {
        hideKeyboardAfterDelay(getNonNullActivity());
        super.onResume();
    }
}
