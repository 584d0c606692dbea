/*
 * Always returns the shared immutable empty map from Collections and ignores the comparator
 * argument.
 */
package ad.util;

import com.maticoo.sdk.video.exo.upstream.m_2;

import java.util.Collections;
import java.util.Map;

public final class EmptyMaps
{
    public static <K,V> Map<K,V> emptyMap(m_2 aComparator)
    {
        return Collections.emptyMap();
    }
}
