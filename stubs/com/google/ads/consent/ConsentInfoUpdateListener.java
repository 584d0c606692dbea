/*
 * Stand-in for the consent service's ConsentInfoUpdateListener: told the outcome of a
 * ConsentInformation.requestConsentInfoUpdate.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(boolean inEea);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
