/*
 * Defines an empty final class, with no members, state or behaviour.
 */
package net.pubnative.lite.sdk.utils.svgparser.utils;

public final class SvgPaintUtils {
}
