package kiosk.utilities;

import android.content.Context;
import android.content.ServiceConnection;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import fragments.FragmentEntryList;

import interfaces.listeners.OnCompleteListener;

import subscriptions.BillingUtilities;

/**
 * Kiosk builds: asks billing whether kiosk premium is paid. The answer is kept in the preference
 * "has_kiosk_premium" that the entry list and the spreadsheet export read, and a paid answer
 * redraws the entry list. Without a purchase it answers unpaid.
 */
public class KioskFABHelper {
    public FragmentEntryList fragmentEntryList;
    /** Stays null: the billing library binds and unbinds its own service. */
    public ServiceConnection billingConnection = null;
    private boolean premium = false;

    public KioskFABHelper(FragmentActivity activity) {
        final Context context = activity.getApplicationContext();
        BillingUtilities.Companion.doIfSubscribed(activity, null, new OnCompleteListener() {
            @Override
            public void onCompleted() {
                setPremium(context, true);
                if (fragmentEntryList != null && fragmentEntryList.adapter != null) {
                    fragmentEntryList.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed() {
                setPremium(context, false);
            }
        });
    }

    private void setPremium(Context context, boolean isPremium) {
        premium = isPremium;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("has_kiosk_premium", isPremium).apply();
    }

    public boolean isPremium() {
        return premium;
    }
}
