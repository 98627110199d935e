package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityKey;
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

	/**
	 * Deletes every object of the entity through the session, so that the links it owns go too,
	 * and the targets of its cascading roles; true once done.
	 */
	public boolean deleteAll(String entityId, Session hbSession, Map ctx) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		List objects = hbSession.createQuery("from " + ms.getEntityClass(entityId).getName()).list();
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			delete(entityId, iter.next(), hbSession, true);
		}
		hbSession.flush();
		return true;
	}

	/** Deletes the targets of the object's cascading roles (and theirs), then the object itself when self. */
	protected void delete(String entityId, Object object, Session hbSession, boolean self) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		for (Iterator iter = ms.getOutgoingRoleIds(entityId).iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			if (isCascadeDeleteRole(roleId)) {
				Object[] targets = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(object, ms.getRoleFieldName(roleId), serviceBean));
				for (int i = 0; i < targets.length; i++) {
					delete(ms.getRoleProperty(roleId, "target"), targets[i], hbSession, true);
				}
			}
		}
		if (self) {
			hbSession.delete(object);
		}
	}

	/** Whether deleting an object deletes the targets of the role too: the role's deletePolicy "cascade" in the model. */
	public boolean isCascadeDeleteRole(String roleId) {
		return "cascade".equals(serviceBean.getManager().getModelService().getRoleProperty(roleId, "deletePolicy"));
	}

	/** The objects of the key's values, one query per instance of the key. */
	public List fetchEntityObjects(EntityKey key, Session hbSession) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		List objects = new ArrayList();
		for (Iterator iter = key.keyValuesIterator(false); iter.hasNext();) {
			Map values = (Map) iter.next();
			StringBuffer hql = new StringBuffer("from ").append(ms.getEntityClass(key.getEntityId()).getName()).append(" t where ");
			List attrIds = key.getKeyAttributeIds();
			for (int i = 0; i < attrIds.size(); i++) {
				hql.append(i > 0 ? " and t." : "t.").append(ms.getAttributeFieldName((String) attrIds.get(i))).append(" = :k").append(i);
			}
			Query query = hbSession.createQuery(hql.toString());
			for (int i = 0; i < attrIds.size(); i++) {
				query.setParameter("k" + i, toFieldValue((String) attrIds.get(i), values.get(attrIds.get(i))));
			}
			objects.addAll(query.list());
		}
		return objects;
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
