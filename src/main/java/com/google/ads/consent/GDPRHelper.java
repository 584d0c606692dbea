/*
 * Keeps consent state in the private preference file "gdpr" and shows the consent dialog, through
 * one shared instance. showGDPRInLuncherAct tells the listener the form is loaded and then opened.
 * When the user presses a button, close stores the chosen ConsentStatus ordinal and tells the
 * listener the form is closed. The dialog cannot be cancelled without a button, so closed is
 * reported only after a choice. The showGDPRDialog flag lives only in memory and is set by
 * callers, not by the dialog code.
 */
package com.google.ads.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.example.coloringgame.R;

/**
 * The app's consent state (EEA, the consent status as a ConsentStatus ordinal, whether the launch
 * form was shown) and its consent form: a plain dialog with an agree and a refuse button.
 */
public class GDPRHelper {

    private static final GDPRHelper instance = new GDPRHelper();

    /**
     * volatile, so a value set on one thread is seen by reads on other threads.
     */
    private volatile boolean showGDPRDialog = false;

    public static GDPRHelper getInstance() {
        return instance;
    }

    private SharedPreferences sp(Context context) {
        return context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
    }

    public boolean isRequestLocationInEeaOrUnknown(Context context) {
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    /**
     * The launch asks again until the launch form has been answered once.
     */
    public boolean needRequestGDPRInfo(Context context) {
        // Only saveGDPRDialogShowFlag sets dialog_shown, and close does not call it. Callers must
        // call it themselves for this check to stop returning true.
        return !sp(context).getBoolean("dialog_shown", false);
    }

    public void saveGDPRDialogShowFlag(Context context) {
        sp(context).edit().putBoolean("dialog_shown", true).apply();
    }

    public int getGDPRConsentStatus(Context context) {
        // Returns UNKNOWN's ordinal until close stores a choice. Because ordinals are stored,
        // reordering the ConsentStatus constants would change what stored values mean.
        return sp(context).getInt("consent_status", ConsentStatus.UNKNOWN.ordinal());
    }

    public void setShowGDPRDialog(boolean show) {
        showGDPRDialog = show;
    }

    public boolean isShowGDPRDialog() {
        return showGDPRDialog;
    }

    public void showGDPRInLuncherAct(Activity act, ConsentFormListener listener) {
        listener.onConsentFormLoaded();
        new AlertDialog.Builder(act)
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_message)
                .setCancelable(false)
                .setPositiveButton(R.string.gdpr_agree, (dialog, which) -> close(act, listener, ConsentStatus.PERSONALIZED))
                .setNegativeButton(R.string.gdpr_refuse, (dialog, which) -> close(act, listener, ConsentStatus.NON_PERSONALIZED))
                .show();
        // onConsentFormOpened fires as soon as show returns, before the user answers; the answer
        // arrives later, through a button.
        listener.onConsentFormOpened();
    }

    private void close(Context context, ConsentFormListener listener, ConsentStatus status) {
        sp(context).edit().putInt("consent_status", status.ordinal()).apply();
        // The listener gets the same ordinal that was just stored.
        listener.onConsentFormClosed(status.ordinal(), false);
    }

    public void showGDPRInApp(Context context) {
        if (context instanceof Activity) {
            // With a context that is not an Activity, nothing is shown. This listener adds no
            // handling of its own, so the choice is only stored by close.
            showGDPRInLuncherAct((Activity) context, new ConsentFormListener() {
            });
        }
    }
}
