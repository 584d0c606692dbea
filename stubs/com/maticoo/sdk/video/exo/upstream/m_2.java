/*
 * Stand-in for a class of an outside ad SDK's video player that is not served by any registry.
 * ad.util.EmptyMaps only takes it as an argument type and calls nothing on it.
 */
package com.maticoo.sdk.video.exo.upstream;

public interface m_2 {
}
