package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.IQueryTextExpander;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's dynamic sort of a unit's rows. Each sort attribute has an
 * attribute id, a sort expression (for a query, the HQL path it orders by; for objects of the
 * session, a bean property path, by default the attribute's field), an order ("descending", else
 * ascending), whether case is ignored and whether the page may sort by it (dynamic). The current
 * criteria, newest first and at most the sort history size of them, are kept in the page
 * context under "&lt;unit&gt;.sortCriteria" ("attrId asc" or "attrId desc" each), a parameter that
 * links carry on to the next request; at first they are the sort attributes in order. A request
 * whose "&lt;unit&gt;.sortAttribute" names a dynamic attribute sorts by it first: in its own order
 * when it was not the first criterion, else the other way round.
 */
public class DynamicSortHelper {

	private static class SortAttribute {
		String id, name;

		boolean descending, ignoreCase, dynamic;
	}

	private final RTXService service;

	private final List attributes = new ArrayList();

	private int sortAttributesNumber = 1;

	public DynamicSortHelper(RTXService service) {
		this.service = service;
		service.getManager().getModelService().addLinkPreservedParameter(criteriaKey(), false);
	}

	private String criteriaKey() {
		return service.getId() + ".sortCriteria";
	}

	public void setSortAttributesNumber(int sortAttributesNumber) {
		this.sortAttributesNumber = sortAttributesNumber;
	}

	public void addSortAttribute(String attId, String name, String order, boolean ignoreCase, boolean dynamic) {
		SortAttribute attribute = new SortAttribute();
		attribute.id = attId;
		attribute.name = name;
		attribute.descending = "descending".equals(order);
		attribute.ignoreCase = ignoreCase;
		attribute.dynamic = dynamic;
		attributes.add(attribute);
	}

	public void addSortAttribute(String attId, String name, String order, boolean dynamic) {
		addSortAttribute(attId, name, order, false, dynamic);
	}

	private SortAttribute getAttribute(String attId) {
		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			SortAttribute attribute = (SortAttribute) iter.next();
			if (attribute.id.equals(attId)) {
				return attribute;
			}
		}
		return null;
	}

	public void computeNewSortCriteria(Map pageContext) {
		List criteria = new ArrayList(Arrays.asList(BeanHelper.asStringArray(pageContext.get(criteriaKey()))));
		if (criteria.isEmpty()) {
			for (Iterator iter = attributes.iterator(); iter.hasNext();) {
				SortAttribute attribute = (SortAttribute) iter.next();
				criteria.add(attribute.id + (attribute.descending ? " desc" : " asc"));
			}
		}
		String attId = BeanHelper.asString(pageContext.get(service.getId() + ".sortAttribute"));
		SortAttribute attribute = getAttribute(attId);
		if (attribute != null && attribute.dynamic) {
			String first = criteria.isEmpty() ? null : (String) criteria.get(0);
			criteria.remove(attId + " asc");
			criteria.remove(attId + " desc");
			boolean descending = first == null || !first.startsWith(attId + " ") ? attribute.descending
					: first.endsWith(" asc");
			criteria.add(0, attId + (descending ? " desc" : " asc"));
		}
		while (criteria.size() > Math.max(sortAttributesNumber, 0)) {
			criteria.remove(criteria.size() - 1);
		}
		pageContext.put(criteriaKey(), criteria.toArray(new String[criteria.size()]));
	}

	/** The current criteria of known attributes: {attribute, Boolean descending} each. */
	private List getCriteria(Map pageContext) {
		List criteria = new ArrayList();
		String[] values = BeanHelper.asStringArray(pageContext.get(criteriaKey()));
		for (int i = 0; i < values.length; i++) {
			SortAttribute attribute = getAttribute(StringUtils.substringBefore(values[i], " "));
			if (attribute != null) {
				criteria.add(new Object[] { attribute, Boolean.valueOf(values[i].endsWith(" desc")) });
			}
		}
		return criteria;
	}

	/** Sets the bean's sortAttribute and sortOrder (ascending or descending) to the first criterion. */
	public void updateSortProperties(Object bean, Map pageContext) throws RTXException {
		List criteria = getCriteria(pageContext);
		if (!criteria.isEmpty()) {
			Object[] criterion = (Object[]) criteria.get(0);
			BeanHelper.setBeanProperty(bean, "sortAttribute", ((SortAttribute) criterion[0]).id, service);
			BeanHelper.setBeanProperty(bean, "sortOrder", Boolean.TRUE.equals(criterion[1]) ? "descending" : "ascending", service);
		}
	}

	/** Puts the criteria first in the query's order by clause. */
	public IQueryTextExpander getQueryTextExpander(Map pageContext, Map sessionContext) {
		final List order = new ArrayList();
		for (Iterator iter = getCriteria(pageContext).iterator(); iter.hasNext();) {
			Object[] criterion = (Object[]) iter.next();
			SortAttribute attribute = (SortAttribute) criterion[0];
			String name = attribute.ignoreCase ? "lower(" + attribute.name + ")" : attribute.name;
			order.add(name + (Boolean.TRUE.equals(criterion[1]) ? " desc" : " asc"));
		}
		return new IQueryTextExpander() {
			public String expand(String queryText) {
				if (order.isEmpty()) {
					return queryText;
				}
				int orderBy = queryText.toLowerCase().lastIndexOf(" order by ");
				return orderBy < 0 ? queryText + " order by " + StringUtils.join(order, ", ") : queryText.substring(0,
						orderBy + 10) + StringUtils.join(order, ", ") + ", " + queryText.substring(orderBy + 10);
			}
		};
	}

	/** Compares rows (beans or maps) by the criteria; null when there are none. */
	public Comparator getRowComparator(Map pageContext, Map sessionContext) {
		List criteria = getCriteria(pageContext);
		if (criteria.isEmpty()) {
			return null;
		}
		ComparatorChain chain = new ComparatorChain();
		for (Iterator iter = criteria.iterator(); iter.hasNext();) {
			Object[] criterion = (Object[]) iter.next();
			SortAttribute attribute = (SortAttribute) criterion[0];
			String property = StringUtils.isBlank(attribute.name) ? service.getManager().getModelService()
					.getAttributeFieldName(attribute.id) : attribute.name.trim();
			addComparator(chain, property, Boolean.TRUE.equals(criterion[1]), attribute.ignoreCase);
		}
		return chain;
	}

	/** Adds to the chain a comparison of rows by a property, nulls first; ignoring case compares texts so. */
	public static void addComparator(ComparatorChain chain, String property, boolean descending, boolean ignoreCase) {
		Comparator values = !ignoreCase ? ComparableComparator.getInstance() : new Comparator() {
			public int compare(Object a, Object b) {
				return a instanceof String && b instanceof String ? ((String) a).compareToIgnoreCase((String) b)
						: ((Comparable) a).compareTo(b);
			}
		};
		chain.addComparator(new BeanComparator(property, new NullComparator(values, false)), descending);
	}
}
