package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's query of a unit, read from its Query element: the entity it
 * finds (attribute "entity"), the HQL text (child HQL), its named parameters (children
 * Parameter: name, the context key "parameter", by default "unit.name", and the model
 * "attribute" whose type the values take, by default text) and its outputs (children Output:
 * "id", and "name", by default the id, under which a row holds the value; one per value the HQL
 * selects, in order). Several values are bound as a list, none as null.
 */
public class DataProvider {

	private final RTXService service;

	private final String hql;

	private final List parameters;

	private final String entityId;

	private final List outputNames = new ArrayList();

	public DataProvider(Element queryElem, RTXService service) {
		this.service = service;
		this.hql = queryElem.elementTextTrim("HQL");
		this.parameters = queryElem.elements("Parameter");
		this.entityId = queryElem.attributeValue("entity");
		for (Iterator iter = queryElem.elements("Output").iterator(); iter.hasNext();) {
			Element output = (Element) iter.next();
			outputNames.add(output.attributeValue("name", output.attributeValue("id")));
		}
	}

	public String getEntityId() {
		return entityId;
	}

	/** The Hibernate service of the entity's database. */
	public HibernateService getHibernateService() {
		return HibernateService.get(service.getManager().getModelService().getDatabaseId(entityId), service);
	}

	/** True when the query has parameters and the context gives values for none of them. */
	public boolean isEmptyPolicyApplicable(Map operationContext, Map sessionContext) {
		for (Iterator iter = getParameters().iterator(); iter.hasNext();) {
			if (BeanHelper.getLengthAsArray(operationContext.get(iter.next())) > 0) {
				return false;
			}
		}
		return !parameters.isEmpty();
	}

	/** The context keys that the query reads. */
	public Collection getParameters() {
		List keys = new ArrayList();
		for (Iterator iter = parameters.iterator(); iter.hasNext();) {
			keys.add(contextKey((Element) iter.next()));
		}
		return keys;
	}

	private String contextKey(Element parameter) {
		return parameter.attributeValue("parameter", service.getId() + "." + parameter.attributeValue("name"));
	}

	public Query getQuery(Session session, Map operationContext, Map sessionContext) throws RTXException {
		Query query = session.createQuery(hql);
		for (Iterator iter = parameters.iterator(); iter.hasNext();) {
			Element parameter = (Element) iter.next();
			String attrId = parameter.attributeValue("attribute");
			Object[] values = (Object[]) ConvertUtils.convert(BeanHelper.asStringArray(operationContext.get(contextKey(parameter))),
					attrId == null ? String.class : service.getManager().getModelService().getAttributeJavaType(attrId));
			if (values.length > 1) {
				query.setParameterList(parameter.attributeValue("name"), Arrays.asList(values));
			} else {
				query.setParameter(parameter.attributeValue("name"), values.length == 0 ? null : values[0]);
			}
		}
		return query;
	}

	/** The query's rows: objects of the entity, or arrays of the values it selects. */
	public List list(Session session, Map operationContext, Map sessionContext) throws RTXException {
		return QueryHelper.list(getQuery(session, operationContext, sessionContext), -1);
	}

	/** The query's rows as maps of the outputs' names to the values selected. */
	public Iterator iterate(Session session, Map operationContext, Map sessionContext) throws RTXException {
		List rows = new ArrayList();
		for (Iterator iter = list(session, operationContext, sessionContext).iterator(); iter.hasNext();) {
			rows.add(toMap(iter.next()));
		}
		return rows.iterator();
	}

	/** A row as a map of the outputs' names to its values (an array, or a single value). */
	public Object toMap(Object row) {
		Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
		Map map = new HashMap();
		for (int i = 0; i < outputNames.size(); i++) {
			map.put(outputNames.get(i), values[i]);
		}
		return map;
	}
}
