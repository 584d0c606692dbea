/*
 * Stand-in for the consent service's ConsentInformation (the consent SDK and its server can't be
 * had here). It answers whether the user is in the EEA from the device's country, as the device's
 * configuration gives it, and keeps the last answer; before any answer the location counts as
 * unknown. The answer is delivered on the main thread, as the service's would be.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConsentInformation {

    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (publisherIds == null || publisherIds.length == 0 || publisherIds[0].isEmpty()) {
            main.post(() -> listener.onFailedToUpdateConsentInfo("no publisher id"));
            return;
        }
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        boolean inEea = EEA_COUNTRIES.contains(country.toUpperCase());
        main.post(() -> {
            context.getSharedPreferences("consent_info", Context.MODE_PRIVATE).edit().putBoolean("in_eea", inEea).apply();
            listener.onConsentInfoUpdated(inEea);
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return context.getSharedPreferences("consent_info", Context.MODE_PRIVATE).getBoolean("in_eea", true);
    }
}
