/*
 * Stand-in for the consent service's ConsentFormListener: the consent form's events, each doing
 * nothing unless overridden. consentStatus is a ConsentStatus ordinal.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(int consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
