package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's query of a unit, read from its Query element: the HQL text
 * (child HQL) and its named parameters (children Parameter: name, the context key "parameter",
 * by default "unit.name", and the model "attribute" whose type the values take,
 * by default text). Several values are bound as a list, none as null.
 */
public class DataProvider {

	private final RTXService service;

	private final String hql;

	private final List parameters;

	public DataProvider(Element queryElem, RTXService service) {
		this.service = service;
		this.hql = queryElem.elementTextTrim("HQL");
		this.parameters = queryElem.elements("Parameter");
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
}
