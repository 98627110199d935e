package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's query of a unit, read from its Query element: the entity it
 * finds (attribute "entity", whose database it runs on), the HQL text (child HQL), its named
 * parameters (children Parameter: name, the context key "parameter", by default "unit.name",
 * and the model "attribute" whose type the values take, by default text) and its outputs
 * (children Output: id and "name", by default the id, one per value that the query selects; a
 * "transformer" names an OutputTransformer class that gives the output's value of each row, and a
 * "namePrefix" the prefix of the names of the outputs it reads).
 * Several values are bound as a list, none as null. A query with outputs gives each row as a
 * map of output name to value; one without gives the rows as Hibernate does (e.g. objects of the
 * entity). With emptyPolicy="empty" the query finds nothing (the unit shows no rows) while the
 * context gives values for none of its parameters.
 */
public class DataProvider {

	/** The page context's list of the keys of the rows that a scroller shows (empty before it shows a block). */
	public static final String SCROLL_ID_DATA = "com.cyderex.rtx.SCROLL_ID_DATA";

	private final RTXService service;

	private final String entityId;

	private final String hql;

	private final List parameters;

	private final List outputs;

	private final boolean emptyPolicy;

	private Map transformers;

	public DataProvider(Element queryElem, RTXService service) {
		this.service = service;
		this.entityId = queryElem.attributeValue("entity");
		this.hql = queryElem.elementTextTrim("HQL");
		this.parameters = queryElem.elements("Parameter");
		this.outputs = queryElem.elements("Output");
		this.emptyPolicy = "empty".equals(queryElem.attributeValue("emptyPolicy"));
	}

	public String getEntityId() {
		return entityId;
	}

	public HibernateService getHibernateService() {
		return HibernateService.get(service.getManager().getModelService().getDatabaseId(entityId), service);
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

	public List getOutputIds() {
		List ids = new ArrayList();
		for (Iterator iter = outputs.iterator(); iter.hasNext();) {
			ids.add(((Element) iter.next()).attributeValue("id"));
		}
		return ids;
	}

	/**
	 * An output of the query: its id and name (by default the id), its index among the values
	 * selected, its name prefix, and whether its attribute is a key of its entity.
	 */
	public static class Output {

		public final String id;

		public final String name;

		public final int index;

		public final String namePrefix;

		public final boolean key;

		Output(Element output, int index, ModelService ms) {
			this.id = output.attributeValue("id");
			this.name = output.attributeValue("name", id);
			this.index = index;
			this.namePrefix = output.attributeValue("namePrefix");
			String entityId = ms.isAttribute(id) ? ms.getEntityId(id) : null;
			this.key = entityId != null && ms.getKeyAttributeIds(entityId).contains(id);
		}
	}

	public List getOutputs() {
		List list = new ArrayList();
		ModelService ms = service.getManager().getModelService();
		for (int i = 0; i < outputs.size(); i++) {
			list.add(new Output((Element) outputs.get(i), i, ms));
		}
		return list;
	}

	/** The transformers of the outputs that name one, by output index; created when first asked for. */
	private Map getTransformers() throws RTXException {
		if (transformers == null) {
			Map map = new HashMap();
			List list = getOutputs();
			for (int i = 0; i < list.size(); i++) {
				String className = ((Element) outputs.get(i)).attributeValue("transformer");
				if (className != null) {
					try {
						map.put(new Integer(i), Class.forName(className).getConstructor(
								new Class[] { Output.class, List.class, RTXManager.class }).newInstance(
								new Object[] { list.get(i), list, service.getManager() }));
					} catch (Exception e) {
						throw new RTXException("Cannot create the output transformer " + className, e);
					}
				}
			}
			transformers = map;
		}
		return transformers;
	}

	public List getOutputNames() {
		List names = new ArrayList();
		for (Iterator iter = outputs.iterator(); iter.hasNext();) {
			Element output = (Element) iter.next();
			names.add(output.attributeValue("name", output.attributeValue("id")));
		}
		return names;
	}

	/** True under emptyPolicy="empty" when the query has parameters and the context gives values for none of them. */
	public boolean isEmptyPolicyApplicable(Map operationContext, Map sessionContext) {
		for (Iterator iter = getParameters().iterator(); iter.hasNext();) {
			if (BeanHelper.getLengthAsArray(operationContext.get(iter.next())) > 0) {
				return false;
			}
		}
		return emptyPolicy && !parameters.isEmpty();
	}

	/** The expander of the query's text; null leaves the text as it is. */
	public IQueryTextExpander getQueryTextExpander(HibernateService hibernateService, Map operationContext, Map sessionContext)
			throws RTXException {
		return null;
	}

	/** Puts the context's value of each parameter (params: name to context key) into stmtParams by name. */
	protected void setStatementParameters(Map stmtParams, Properties params, Map operationContext) {
		for (Iterator iter = params.stringPropertyNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			stmtParams.put(name, operationContext.get(params.getProperty(name)));
		}
	}

	public Query getQuery(Session session, Map operationContext, Map sessionContext) throws RTXException {
		IQueryTextExpander expander = getQueryTextExpander(entityId == null ? null : getHibernateService(), operationContext,
				sessionContext);
		return bind(session.createQuery(expander == null ? hql : expander.expand(hql)), operationContext);
	}

	/** A query counting the rows of the query: its own from and where clauses. */
	public Query getCountQuery(Session session, Map operationContext, Map sessionContext) throws RTXException {
		String from = hql.substring(hql.toLowerCase().indexOf("from "));
		int orderBy = from.toLowerCase().indexOf(" order by ");
		return bind(session.createQuery("select count(*) " + (orderBy < 0 ? from : from.substring(0, orderBy))), operationContext);
	}

	/** Binds the parameters that the query names. */
	private Query bind(Query query, Map operationContext) {
		Properties params = new Properties();
		Map attributes = new HashMap();
		for (Iterator iter = parameters.iterator(); iter.hasNext();) {
			Element parameter = (Element) iter.next();
			params.setProperty(parameter.attributeValue("name"), contextKey(parameter));
			attributes.put(parameter.attributeValue("name"), parameter.attributeValue("attribute"));
		}
		if (operationContext.get(SCROLL_ID_DATA) == null) {
			operationContext.put(SCROLL_ID_DATA, new ArrayList());
		}
		Map stmtParams = new HashMap();
		setStatementParameters(stmtParams, params, operationContext);
		List named = Arrays.asList(query.getNamedParameters());
		for (Iterator iter = stmtParams.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String name = (String) entry.getKey();
			String attrId = (String) attributes.get(name);
			if (named.contains(name)) {
				Object[] values = (Object[]) ConvertUtils.convert(BeanHelper.asStringArray(entry.getValue()),
						attrId == null ? String.class : service.getManager().getModelService().getAttributeJavaType(attrId));
				if (values.length > 1) {
					query.setParameterList(name, Arrays.asList(values));
				} else {
					query.setParameter(name, values.length == 0 ? null : values[0]);
				}
			}
		}
		return query;
	}

	/** A row of the query as a map of output name to value; without outputs the row stays as it is. */
	public Object toMap(Object row) {
		if (outputs.isEmpty()) {
			return row;
		}
		Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
		List names = getOutputNames();
		Map map = new LinkedHashMap();
		for (int i = 0; i < names.size(); i++) {
			map.put(names.get(i), values[i]);
		}
		return map;
	}

	/** The query's rows. */
	public List list(Session session, Map operationContext, Map sessionContext) throws RTXException {
		return list(session, -1, operationContext, sessionContext);
	}

	/** The query's rows, at most max of them when max is positive. */
	public List list(Session session, int max, Map operationContext, Map sessionContext) throws RTXException {
		List rows = QueryHelper.list(getQuery(session, operationContext, sessionContext), max);
		Map transformers = getTransformers();
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.get(i);
			if (!transformers.isEmpty()) {
				Object[] tuple = row instanceof Object[] ? (Object[]) row : new Object[] { row };
				Object[] values = tuple.clone();
				for (Iterator iter = transformers.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					values[((Integer) entry.getKey()).intValue()] = ((OutputTransformer) entry.getValue()).getValue(tuple,
							operationContext, sessionContext);
				}
				row = values;
			}
			rows.set(i, toMap(row));
		}
		return rows;
	}

	/** The first row, or null. */
	public Map firstResult(Session session, Map operationContext, Map sessionContext) throws RTXException {
		List rows = list(session, 1, operationContext, sessionContext);
		return rows.isEmpty() ? null : (Map) rows.get(0);
	}

	/** The first object that the query finds (a row as Hibernate gives it, e.g. an entity bean), or null. */
	public Object firstEntityBean(Session session, Map operationContext, Map sessionContext) throws RTXException {
		return QueryHelper.firstResult(getQuery(session, operationContext, sessionContext));
	}

	/** The objects that the query finds, as Hibernate gives them (e.g. entity beans). */
	public Iterator beanIterate(Session session, Map operationContext, Map sessionContext) throws RTXException {
		return QueryHelper.list(getQuery(session, operationContext, sessionContext), -1).iterator();
	}

	public Iterator iterate(Session session, Map operationContext, Map sessionContext) throws RTXException {
		return list(session, operationContext, sessionContext).iterator();
	}

	public Iterator iterate(Session session, int max, Map operationContext, Map sessionContext) throws RTXException {
		return list(session, max, operationContext, sessionContext).iterator();
	}
}
