/*
 * Stand-in for the consent service's ConsentStatus (the consent SDK is not served by a registry
 * this project reaches). The app stores consent as the ordinal of these values.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
