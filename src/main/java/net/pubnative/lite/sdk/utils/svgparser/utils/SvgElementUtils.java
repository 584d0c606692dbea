/*
 * Defines an empty final class, with nothing in it to call or share.
 */
package net.pubnative.lite.sdk.utils.svgparser.utils;

public final class SvgElementUtils {
}
