package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's selector of objects of a volatile entity, read from a
 * Selector element (which may be absent): its Condition children each name an "attribute" and
 * the context key "parameter" of its values, and may name a "predicate": "gteq" or "lteq"
 * (compared in the attribute's type), by default equality. An object is selected when, for
 * every condition whose values the context gives, its attribute's value is equal to one of them
 * (as text), or not less or not greater than the value. With emptyPolicy="empty" the selector
 * selects nothing while the context gives values for none of its conditions.
 */
public class Selector {

	private final String entityId;

	private final List conditions;

	private final boolean emptyPolicy;

	public Selector(Element selectorElem, String entityId, RTXService service) {
		this.entityId = entityId;
		this.conditions = selectorElem == null ? new ArrayList() : selectorElem.elements("Condition");
		this.emptyPolicy = selectorElem != null && "empty".equals(selectorElem.attributeValue("emptyPolicy"));
	}

	public boolean hasConditions() {
		return !conditions.isEmpty();
	}

	/** The context keys of the conditions' values. */
	public Collection getParameters() {
		List keys = new ArrayList();
		for (Iterator iter = conditions.iterator(); iter.hasNext();) {
			keys.add(((Element) iter.next()).attributeValue("parameter"));
		}
		return keys;
	}

	/** True under emptyPolicy="empty" when there are conditions and the context gives values for none of them. */
	public boolean isEmptyPolicyApplicable(Map operationContext, Map sessionContext) {
		for (Iterator iter = getParameters().iterator(); iter.hasNext();) {
			if (BeanHelper.getLengthAsArray(operationContext.get(iter.next())) > 0) {
				return false;
			}
		}
		return emptyPolicy && hasConditions();
	}

	/** The selected objects, at most max of them when max is positive. */
	public List evaluate(Map operationContext, Map sessionContext, int max, RTXService service) throws RTXException {
		return evaluate(operationContext, sessionContext, max, null, service);
	}

	/** The selected objects in the comparator's order (when given), at most max of them when max is positive. */
	public List evaluate(Map operationContext, Map sessionContext, int max, Comparator comparator, RTXService service)
			throws RTXException {
		ModelService ms = service.getManager().getModelService();
		List selected = new ArrayList();
		Iterator objects = new VirtualEntityTable(entityId, sessionContext, service).getObjects().iterator();
		while (objects.hasNext()) {
			Object object = objects.next();
			boolean matches = true;
			for (Iterator iter = conditions.iterator(); matches && iter.hasNext();) {
				Element condition = (Element) iter.next();
				String[] values = BeanHelper.asStringArray(operationContext.get(condition.attributeValue("parameter")));
				String attrId = condition.attributeValue("attribute");
				Object value = BeanHelper.getBeanProperty(object, ms.getAttributeFieldName(attrId), service);
				String predicate = condition.attributeValue("predicate", "eq");
				if (values.length == 0) {
					continue;
				} else if ("eq".equals(predicate)) {
					matches = ArrayUtils.contains(values, BeanHelper.asString(value));
				} else {
					int sign = value == null ? 0 : ((Comparable) value).compareTo(ConvertUtils.convert(values[0], ms
							.getAttributeJavaType(attrId)));
					matches = value != null && ("gteq".equals(predicate) ? sign >= 0 : sign <= 0);
				}
			}
			if (matches) {
				selected.add(object);
			}
		}
		if (comparator != null) {
			Collections.sort(selected, comparator);
		}
		return max > 0 && selected.size() > max ? new ArrayList(selected.subList(0, max)) : selected;
	}
}
