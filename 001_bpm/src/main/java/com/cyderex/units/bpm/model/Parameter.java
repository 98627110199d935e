/*
 * Models a parameter of a process (pool) or of another node: its WebML type, the case values it
 * can take, a map from case id to value and an optional business object. For non-boolean
 * parameters, case values are collected in order. First come the ids listed in caseValueOrder,
 * then every CaseValue child, then, for pool parameters, the labels of connectors leaving literal
 * gateways that test this parameter. Each value is kept once, ignoring case. These values sit in a
 * MultiValueMap under this parameter itself, while business object property values sit under each
 * property uuid; the two getCaseValues methods read one kind each.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Parameter extends BPMNode {

	private boolean poolParameter;
	private Map casesById;
	/**
	 * Keys are either this parameter or a property uuid string.
	 */
	private MultiValueMap caseValues;
	private String type;
	private BusinessObject businessObject;
	private boolean multipleEditPolicy;

	
	protected Parameter(Element element, BPMNode parentNode, Map localMap, Map globalMap, RTXManager rtx) throws RTXException {
		super(element, parentNode, localMap, globalMap, rtx);
		casesById =  new HashMap();
		caseValues = new MultiValueMap();
		poolParameter = parentNode instanceof Process;
		type = BPModel.getWebMLType(element.valueOf("@type"));
		multipleEditPolicy = "multiple".equals(getAttribute("editPolicy"));
		// Boolean parameters collect no case values.
		if (!getType().equals("boolean")) {
			Set ignoreCaseValues = new HashSet();
			// Example: order "c2 c1" with c1 "Yes" and c2 "No" yields No, Yes; a later CaseValue
			// "YES" is then skipped as a duplicate.
			String caseValueOrder[] = StringUtils.split(element.valueOf("@caseValueOrder"), " ");
			if (!ArrayUtils.isEmpty(caseValueOrder)) {
				for (int i = 0; i < caseValueOrder.length; i++) {
					Element caseValue = (Element) element.selectSingleNode(new StringBuffer("CaseValue[@id = '")
							.append(caseValueOrder[i]).append("']").toString());
					if (caseValue != null) {
						String value = caseValue.valueOf("@value");
						if (!ignoreCaseValues.contains(value.toUpperCase())) {
							caseValues.put(this, value);
							ignoreCaseValues.add(value.toUpperCase());
						}
					}
				}

			}
			// casesById gets every CaseValue, even ones whose value was skipped as a duplicate.
			for (Iterator iterator = element.elementIterator("CaseValue"); iterator.hasNext();) {
				Element caseValue = (Element) iterator.next();
				String value = caseValue.valueOf("@value");
				casesById.put(caseValue.valueOf("@id"), value);
				if (!ignoreCaseValues.contains(value.toUpperCase())) {
					caseValues.put(this, value);
					ignoreCaseValues.add(value.toUpperCase());
				}
			}

			if (poolParameter) {
				Element pool = parentNode.element;
				// Selects lane children with a literal condition on this parameter's id.
				for (Iterator iterator1 = pool
						.selectNodes(new StringBuffer("Lane/*[@conditionType = 'Literal' and @parameters = '")
								.append(getId()).append("']").toString()).iterator(); iterator1.hasNext();) {
					Element gateway = (Element) iterator1.next();
					Iterator i= gateway.elementIterator("FlowConnector");
					while (i.hasNext()) {
						Element fc = (Element) i.next();
						// Connectors that already list input case values add nothing here.
						if (!StringUtils.isBlank(fc.valueOf("@inputCaseValues")))
							continue;
						// The connector expression, else its name, is split on "|", so "Low|High"
						// adds two values.
						String value1 = StringUtils.defaultIfEmpty(fc.valueOf("Expression"), fc.valueOf("@name"));
						String values[] = StringUtils.split(value1, "|");
						for (int j = 0; j < values.length; j++) {
							if (!ignoreCaseValues.contains(values[j].toUpperCase())) {
								caseValues.put(this, values[j]);
								ignoreCaseValues.add(values[j].toUpperCase());
							}
						}
					}
				}

			}
		}
		String boUUID = getAttribute("businessObject");
		if (!StringUtils.isBlank(boUUID)) {
			// A business object parameter needs a Process parent; an unknown object UUID aborts
			// construction.
			Process processModel = (Process) parentNode;
			businessObject = (BusinessObject) processModel.getElementMapping("businessObjects").get(boUUID);
			if (businessObject == null)
				throw new RTXException(new StringBuffer("The parameter '").append(this)
						.append("' is referencing an invalid business object '").append(boUUID).append("'").toString());
			
			BusinessObject.Property prop;
			// The loop update step files each property's case values under that property's uuid.
			for (Iterator iterator = businessObject.getProperties().iterator(); iterator.hasNext(); caseValues.putAll(
					prop.uuid, prop.getCaseValues())) {
				prop = (BusinessObject.Property) iterator.next();
			}

			// The type becomes the object's key attribute type, "string" if that is empty.
			type = StringUtils.defaultIfEmpty(businessObject.keyAttributeType, "string");
		}
	}

	public String getType() {
		return type;
	}

	public List getCaseValues() {
		// A missing key gives an empty list rather than null.
		List cv = (List) caseValues.get(this);
		return cv != null ? cv : ListUtils.EMPTY_LIST;
	}

	public List getCaseValues(String uuid) {
		List cv = (List) caseValues.get(uuid);
		return cv != null ? cv : ListUtils.EMPTY_LIST;
	}

	public String getCaseById(String id) {
		return BeanHelper.asString(casesById.get(id));
	}

	public boolean isPoolParameter() {
		return poolParameter;
	}

	public boolean isBO() {
		if (businessObject != null)
			return true;
		else
			return false;
	}

	public BusinessObject getBusinessObject() {
		return businessObject;
	}

	public boolean multipleEditPolicy() {
		return multipleEditPolicy;
	}

	public String toString() {
		String name = new StringBuffer(String.valueOf(getName())).append("[id:").append(getId()).append("][type:")
				.append(getType()).append("]").toString();
		// The check covers the whole map, including business object property values.
		if (!caseValues.isEmpty())
			name = (new StringBuilder()).append(name).append("[caseValues:")
					.append(StringUtils.join(getCaseValues(), "|")).append("]").toString();
		if (isBO() && businessObject != null)
			name = (new StringBuilder()).append(name).append("[boEntity:").append(businessObject.entityId)
					.append("]").toString();
		return name;
	}
}
