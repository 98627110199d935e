package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's query helper: rows of a query, and the query of a Query element.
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

	/**
	 * The HQL query of a Query element (its HQL and Parameter children, as a unit's query reads
	 * them), the text expanded by the expander when one is given; null when it has no HQL.
	 */
	public static Query expandHQLQuery(Element queryElem, final IQueryTextExpander expander, Session session,
			Map operationContext, Map sessionContext, RTXService service) throws RTXException {
		if (StringUtils.isBlank(queryElem.elementTextTrim("HQL"))) {
			return null;
		}
		return new DataProvider(queryElem, service) {
			public IQueryTextExpander getQueryTextExpander(HibernateService hibernateService, Map operationContext,
					Map sessionContext) {
				return expander;
			}
		}.getQuery(session, operationContext, sessionContext);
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
