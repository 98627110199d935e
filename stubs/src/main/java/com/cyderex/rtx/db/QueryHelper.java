package com.cyderex.rtx.db;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;

/**
 * Stand-in for the runtime host's query helper.
 */
public final class QueryHelper {

	private QueryHelper() {
	}

	/** The query's rows, at most max of them when max is positive. */
	public static List list(Query query, int max) {
		if (max > 0) {
			query.setMaxResults(max);
		}
		return query.list();
	}

	public static Iterator iterate(Query query) {
		return query.list().iterator();
	}

	/** The query's first row, or null when it has none. */
	public static Object firstResult(Query query) {
		List rows = list(query, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
