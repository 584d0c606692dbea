/*
 * Always returns the shared immutable empty map from Collections and ignores the comparator
 * argument.
 */
package ad.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public final class EmptyMaps
{
    public static <K,V> Map<K,V> emptyMap(Comparator<? super K> aComparator)
    {
        return Collections.emptyMap();
    }
}
