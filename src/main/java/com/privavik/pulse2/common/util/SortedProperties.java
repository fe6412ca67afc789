package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that {@link #store} writes in sorted key order, so that the
 * files are stable and easy to compare.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * A sorted snapshot; {@link #store} writes the entries in this order.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeSet<Map.Entry<Object, Object>> sorted = new TreeSet<>(
				Comparator.comparing((Map.Entry<Object, Object> entry) -> String.valueOf(entry.getKey())));
		sorted.addAll(super.entrySet());
		return Collections.unmodifiableSet(sorted);
	}
}
