package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's base of units that use the virtual database: the objects of
 * volatile entities, held in the session (see VirtualEntityTable), their order (SortAttribute
 * elements: "attribute", "order" ascending or descending, "ignoreCase") and their distinct
 * values (the attribute ids of a DistinctAttributes element, a|b).
 */
public abstract class AbstractVDBService extends AbstractService {

	public AbstractVDBService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** Orders objects by the sort attributes in turn, nulls first; null when there are none. */
	public Comparator createComparator(List sortAttrElems) {
		if (sortAttrElems == null || sortAttrElems.isEmpty()) {
			return null;
		}
		ModelService ms = getManager().getModelService();
		final List fields = new ArrayList();
		final List descending = new ArrayList();
		final List ignoreCase = new ArrayList();
		for (Iterator iter = sortAttrElems.iterator(); iter.hasNext();) {
			Element sortAttr = (Element) iter.next();
			fields.add(ms.getAttributeFieldName(sortAttr.attributeValue("attribute")));
			descending.add(Boolean.valueOf("descending".equals(sortAttr.attributeValue("order"))));
			ignoreCase.add(Boolean.valueOf("true".equals(sortAttr.attributeValue("ignoreCase"))));
		}
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				for (int i = 0; i < fields.size(); i++) {
					Comparable v1 = (Comparable) value(o1, i);
					Comparable v2 = (Comparable) value(o2, i);
					int c = v1 == null ? (v2 == null ? 0 : -1) : v2 == null ? 1 : v1.compareTo(v2);
					if (c != 0) {
						return ((Boolean) descending.get(i)).booleanValue() ? -c : c;
					}
				}
				return 0;
			}

			private Object value(Object object, int i) {
				try {
					Object value = BeanHelper.getBeanProperty(object, (String) fields.get(i), AbstractVDBService.this);
					return value instanceof String && ((Boolean) ignoreCase.get(i)).booleanValue() ? ((String) value).toLowerCase() : value;
				} catch (RTXException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		};
	}

	/** The field names of the descriptor's distinct attributes; null when it names none. */
	public List getDistinctFieldNames(Element descr) {
		String ids = descr.elementTextTrim("DistinctAttributes");
		if (StringUtils.isEmpty(ids)) {
			return null;
		}
		List names = new ArrayList();
		String[] attrIds = StringUtils.split(ids, "|");
		for (int i = 0; i < attrIds.length; i++) {
			names.add(getManager().getModelService().getAttributeFieldName(attrIds[i]));
		}
		return names;
	}

	/** Removes the rows whose values of the fields an earlier row has. */
	public void removeDuplicates(List rows, List fieldNames) throws RTXException {
		Set seen = new HashSet();
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			if (!seen.add(BeanHelper.getBeanProperties(iter.next(), fieldNames, this))) {
				iter.remove();
			}
		}
	}
}
