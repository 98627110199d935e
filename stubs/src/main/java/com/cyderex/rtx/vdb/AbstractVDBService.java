package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DynamicSortHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's base of units that use the virtual database: the objects of
 * volatile entities, held in the session (see VirtualEntityTable). A unit's SortAttribute
 * children (attribute, order "descending" or else ascending, ignoreCase) order its objects; its
 * Distinct child ("a|b", attribute ids) keeps one object of those with the same values.
 */
public abstract class AbstractVDBService extends AbstractService {

	public AbstractVDBService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** Compares objects by the sort attributes in order; null when there are none. */
	public Comparator createComparator(List sortAttributes) {
		if (sortAttributes == null || sortAttributes.isEmpty()) {
			return null;
		}
		ComparatorChain chain = new ComparatorChain();
		for (Iterator iter = sortAttributes.iterator(); iter.hasNext();) {
			Element sortAttribute = (Element) iter.next();
			DynamicSortHelper.addComparator(chain, getManager().getModelService().getAttributeFieldName(
					sortAttribute.attributeValue("attribute")), "descending".equals(sortAttribute.attributeValue("order")), "true"
					.equals(sortAttribute.attributeValue("ignoreCase")));
		}
		return chain;
	}

	/** The fields of the Distinct child's attributes, or null when there is none. */
	public List getDistinctFieldNames(Element descr) {
		Element distinct = descr.element("Distinct");
		return distinct == null ? null : getManager().getModelService().toFieldNames(
				Arrays.asList(StringUtils.split(distinct.getTextTrim(), "|")));
	}

	/** Removes each row whose fields have the values of an earlier row's. */
	public void removeDuplicates(List rows, List fieldNames) throws RTXException {
		Set seen = new HashSet();
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			if (!seen.add(BeanHelper.getBeanProperties(iter.next(), fieldNames, this))) {
				iter.remove();
			}
		}
	}
}
