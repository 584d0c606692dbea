/*
 * Builds a one-element set by passing the value in an Object array to ObjectSets.of.
 */
package ad.cluster;

import java.util.Set;

public final class SetUtils
{    	
	public static <T> Set<T> singleton(T aValue)
	{
        return ObjectSets.of(new Object[]{aValue});
    }
}
