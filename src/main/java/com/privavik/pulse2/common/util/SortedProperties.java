package com.privavik.pulse2.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties whose keys are listed, and therefore stored, in sorted order, so
 * that files written with {@link #store} are stable and easy to compare.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final Comparator<Object> BY_KEY = Comparator.comparing(String::valueOf);

	public SortedProperties() {
		super();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		TreeSet<Object> sorted = new TreeSet<>(BY_KEY);
		sorted.addAll(super.keySet());
		return Collections.enumeration(sorted);
	}

	/**
	 * A sorted snapshot; {@link #store} writes the entries in this order.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeSet<Map.Entry<Object, Object>> sorted = new TreeSet<>(
				Comparator.comparing(Map.Entry::getKey, BY_KEY));
		sorted.addAll(super.entrySet());
		return Collections.unmodifiableSet(sorted);
	}
}
