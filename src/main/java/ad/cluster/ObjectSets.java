package ad.cluster;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ObjectSets
{
	/**
	 * Builds a set of the given values, in their order, without duplicates.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Set<T> of(Object[] aValues)
	{
		return new LinkedHashSet<>((java.util.List<T>) Arrays.asList(aValues));
	}
}
