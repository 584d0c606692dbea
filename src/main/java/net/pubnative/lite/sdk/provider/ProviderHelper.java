/*
 * Declares a final class with no members; it carries no state or behaviour.
 */
package net.pubnative.lite.sdk.provider;

public final class ProviderHelper {
}
