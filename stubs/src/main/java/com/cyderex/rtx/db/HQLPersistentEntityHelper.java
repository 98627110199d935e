package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's writer of persistent entities through HQL: deleting all the
 * objects of an entity, and modifying the objects of given keys by HQL bulk updates, at most
 * maxInCardinality keys a statement (no limit when it is not positive).
 */
public class HQLPersistentEntityHelper extends PersistentEntityHelper {

	private int maxInCardinality = -1;

	public HQLPersistentEntityHelper(RTXService serviceBean) {
		super(serviceBean);
	}

	public void setMaxInCardinality(int maxInCardinality) {
		this.maxInCardinality = maxInCardinality;
	}

	/**
	 * Deletes the objects of the keys (a row of key values per object) through the session, so
	 * that the links they own go too.
	 */
	public void deleteObjects(String entityId, List keyRows, Session hbSession, Map ctx) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		String keyAttrId = (String) ms.getKeyAttributeIds(entityId).get(0);
		for (Iterator iter = keyRows.iterator(); iter.hasNext();) {
			Object key = ((Object[]) iter.next())[0];
			Object entity = hbSession.get(ms.getEntityClass(entityId), (Serializable) ConvertUtils.convert(
					BeanHelper.asString(key), ms.getAttributeJavaType(keyAttrId)));
			if (entity != null) {
				deleteObject(entityId, entity, hbSession, ctx);
			}
		}
		hbSession.flush();
	}

	/**
	 * The HQL giving the names of the modification rules of an object of the entity (by its key),
	 * or null. This host keeps no modification rules and consults none.
	 */
	protected String getModificationRulesQuery(String entityId) {
		return null;
	}

	/** Deletes every object of the entity through the session, so that the links it owns go too. */
	public void deleteAll(String entityId, Session hbSession, Map ctx) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		List objects = hbSession.createQuery("from " + ms.getEntityClass(entityId).getName()).list();
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			hbSession.delete(iter.next());
		}
		hbSession.flush();
	}

	/**
	 * Modifies the objects of the keys (a row of key values per object, in key attribute order):
	 * the attributes that the context gives by one bulk update a chunk of keys; BLOBs and roles,
	 * which a bulk update cannot write, on the objects of the chunk loaded through the session.
	 */
	public void modifyObjects(String entityId, List keyRows, PersistentProperty[] properties, Map ctx,
			Session hbSession) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		String entityName = ms.getEntityClass(entityId).getName();
		List keyFields = ms.toFieldNames(ms.getKeyAttributeIds(entityId));
		StringBuffer set = new StringBuffer();
		Map values = new HashMap();
		List others = new ArrayList();
		for (int i = 0; i < properties.length; i++) {
			Object value = BeanHelper.asObject(ctx.get(serviceBean.getId() + "." + properties[i].id));
			if (properties[i] instanceof PersistentProperty.AttributeProperty && !properties[i].isBlob()) {
				if (value != null) {
					set.append(set.length() == 0 ? " set " : ", ").append(ms.getAttributeFieldName(properties[i].id))
							.append(" = :v").append(i);
					values.put("v" + i, toFieldValue(properties[i].id, value));
				}
			} else {
				others.add(properties[i]);
			}
		}
		int chunk = maxInCardinality > 0 ? maxInCardinality : keyRows.size();
		for (int from = 0; from < keyRows.size(); from += chunk) {
			Map params = new HashMap();
			String where = " where " + keyCondition(keyFields, keyRows.subList(from, Math.min(from + chunk, keyRows.size())), params);
			if (!values.isEmpty()) {
				Query update = hbSession.createQuery("update " + entityName + set + where);
				bind(update, values);
				bind(update, params);
				update.executeUpdate();
			}
			if (!others.isEmpty()) {
				Query select = hbSession.createQuery("from " + entityName + where);
				bind(select, params);
				for (Iterator iter = select.list().iterator(); iter.hasNext();) {
					modify(entityId, iter.next(), (PersistentProperty[]) others.toArray(new PersistentProperty[0]), ctx, hbSession);
				}
			}
		}
	}

	/** "key in (:keys)" for a single key, else one "(k1 = .. and k2 = ..)" per row joined by "or". */
	private static String keyCondition(List keyFields, List rows, Map params) {
		StringBuffer condition = new StringBuffer();
		List keys = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = BeanHelper.asObjectArray(rows.get(i));
			keys.add(row[0]);
			condition.append(i > 0 ? " or (" : "(");
			for (int j = 0; j < keyFields.size(); j++) {
				condition.append(j > 0 ? " and " : "").append(keyFields.get(j)).append(" = :k").append(i).append('_').append(j);
				params.put("k" + i + "_" + j, row[j]);
			}
			condition.append(')');
		}
		if (keyFields.size() == 1) {
			params.clear();
			params.put("keys", keys);
			return keyFields.get(0) + " in (:keys)";
		}
		return condition.toString();
	}

	private static void bind(Query query, Map params) {
		for (Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue() instanceof Collection) {
				query.setParameterList((String) entry.getKey(), (Collection) entry.getValue());
			} else {
				query.setParameter((String) entry.getKey(), entry.getValue());
			}
		}
	}
}
