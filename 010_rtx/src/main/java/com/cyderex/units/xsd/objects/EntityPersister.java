package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.vdb.VirtualEntityTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Where the entity objects of a document are found, made and kept: the persistent entities of a
 * Hibernate session, or, without a session, the volatile entities of the session context. Saved
 * objects of the session are flushed every batchSize saves.
 */
public class EntityPersister {

	private final Session hbSession;

	private final Map sessionContext;

	private final RTXService service;

	private final ModelService ms;

	private int batchSize;

	private int saveCount;

	public EntityPersister(Session hbSession, Map operationContext, Map sessionContext, RTXService service) {
		this.hbSession = hbSession;
		this.sessionContext = sessionContext;
		this.service = service;
		this.ms = service.getManager().getModelService();
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/** The objects of the entity whose attributes have the values (by attribute id). */
	public List find(String entityId, Map values) throws RTXException {
		if (hbSession == null) {
			Map fieldValues = new HashMap();
			for (Iterator iter = values.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				fieldValues.put(ms.getAttributeFieldName((String) entry.getKey()), entry.getValue());
			}
			return new VirtualEntityTable(entityId, sessionContext, service).findByFields(fieldValues);
		}
		StringBuffer hql = new StringBuffer("from ").append(ms.getEntityClass(entityId).getName()).append(" _t");
		List attrIds = new ArrayList(values.keySet());
		for (int i = 0; i < attrIds.size(); i++) {
			hql.append(i == 0 ? " where _t." : " and _t.").append(ms.getAttributeFieldName((String) attrIds.get(i))).append(" = :v").append(i);
		}
		Query query = hbSession.createQuery(hql.toString());
		for (int i = 0; i < attrIds.size(); i++) {
			query.setParameter("v" + i, toFieldValue((String) attrIds.get(i), values.get(attrIds.get(i))));
		}
		return query.list();
	}

	/** A new object of the entity. */
	public Object create(String entityId) throws RTXException {
		return BeanHelper.newInstance(ms.getEntityClass(entityId), service);
	}

	public Object getValue(Object bean, String attrId) throws RTXException {
		return bean == null ? null : BeanHelper.getBeanProperty(bean, ms.getAttributeFieldName(attrId), service);
	}

	/** Sets an attribute of the object, its value converted to the attribute's type. */
	public void setValue(Object bean, String attrId, Object value) throws RTXException {
		BeanHelper.setBeanProperty(bean, ms.getAttributeFieldName(attrId), toFieldValue(attrId, value), service);
	}

	private Object toFieldValue(String attrId, Object value) {
		Class type = ms.getAttributeJavaType(attrId);
		return value == null || type.isInstance(value) ? value : ConvertUtils.convert(value, type);
	}

	/** The objects related to the object along the role, in the order of their keys. */
	public List getRelated(String roleId, Object bean) throws RTXException {
		List related = new ArrayList(Arrays.asList(BeanHelper.asObjectArray(BeanHelper.getBeanProperty(bean, ms
				.getRoleFieldName(roleId), service))));
		Collections.sort(related, new EntityBeanComparator(ms.getRoleProperty(roleId, "target"), ms));
		return related;
	}

	/** Keeps an object not kept yet. */
	public void save(String entityId, Object bean) throws RTXException {
		if (hbSession == null) {
			VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
			if (!table.getObjects().contains(bean)) {
				table.save(bean);
			}
		} else if (!hbSession.contains(bean)) {
			hbSession.save(bean);
			if (batchSize > 0 && ++saveCount % batchSize == 0) {
				hbSession.flush();
			}
		}
	}

	/** Relates the source to the target along the role, and the target to the source along the inverse role. */
	public void connect(String roleId, Object source, Object target) throws RTXException {
		if (hbSession == null) {
			new VirtualEntityTable(ms.getRoleProperty(roleId, "source"), sessionContext, service).connect(source, target, roleId);
		} else {
			new PersistentEntityHelper(service).connect(PersistentProperty.RoleProperty.createRoleProperty(roleId, service),
					Collections.singletonList(source), Collections.singletonList(target), hbSession);
		}
	}
}
