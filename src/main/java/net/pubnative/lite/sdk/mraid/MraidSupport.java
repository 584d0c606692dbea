/*
 * Declares a final class with no fields or methods, so it holds no state and does nothing.
 */
package net.pubnative.lite.sdk.mraid;

public final class MraidSupport {
}
