package com.valvolio;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the browser's operations by id (menu clicks, downloads, thumbnails ...). StatsDatabase
 * saves the counts and then flushes them; the stats screen shows them live.
 */
public class StatsReporter {

	private static final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

	public static synchronized void report(int id) {
		Integer n = counts.get(id);
		counts.put(id, n == null ? 1 : n + 1);
	}

	public static synchronized Map<Integer, Integer> getStats() {
		return new HashMap<Integer, Integer>(counts);
	}

	public static synchronized void flush() {
		counts.clear();
	}
}
