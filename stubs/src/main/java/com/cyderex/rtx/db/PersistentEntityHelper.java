package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Stand-in for the runtime host's writer of persistent entities. It writes the properties that
 * the context gives into an entity of the session: an attribute from "unit.attrId"
 * (converted to the attribute's type; "$$NULL$$" clears it; a BLOB is written to its file, or
 * to the database), a role from "unit.roleId.keyAttrId" (the role then
 * holds the targets of these keys). A property whose input is null is left as it is. The role
 * is set on the entity's side, the side its mapping saves. onModify is called for each property
 * written.
 */
public class PersistentEntityHelper {

	protected final RTXService serviceBean;

	protected Map ctx;

	protected Session hbSession;

	public PersistentEntityHelper(RTXService serviceBean) {
		this.serviceBean = serviceBean;
	}

	/**
	 * Deletes the object through the session, and with it its links: those its mapping saves go with
	 * it, and it is taken out of the objects that save a link to it (the targets of its roles'
	 * inverse sides).
	 */
	public void deleteObject(String entityId, Object entity, Session hbSession, Map ctx) throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		for (Iterator iter = ms.getInverseRoleIds(entityId).iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			String inverseRoleId = ms.getInverseRoleId(roleId);
			String field = ms.getRoleFieldName(inverseRoleId);
			Object[] targets = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(entity, ms.getRoleFieldName(roleId),
					serviceBean));
			for (int i = 0; i < targets.length; i++) {
				Object target = targets[i];
				if ("many".equals(ms.getRoleProperty(inverseRoleId, "maxCard"))) {
					((Collection) BeanHelper.getBeanProperty(target, field, serviceBean)).remove(entity);
				} else {
					BeanHelper.setBeanProperty(target, field, null, serviceBean);
				}
			}
		}
		hbSession.delete(entity);
	}

	public void deleteObjects(String entityId, Collection entities, Session hbSession, Map ctx) throws RTXException {
		for (Iterator iter = entities.iterator(); iter.hasNext();) {
			deleteObject(entityId, iter.next(), hbSession, ctx);
		}
	}

	public void modify(String entityId, Object entity, PersistentProperty[] properties, Map ctx, Session hbSession)
			throws RTXException {
		this.ctx = ctx;
		this.hbSession = hbSession;
		ModelService ms = serviceBean.getManager().getModelService();
		for (int i = 0; i < properties.length; i++) {
			PersistentProperty prop = properties[i];
			Object value;
			if (prop instanceof PersistentProperty.RoleProperty) {
				value = findTargets((PersistentProperty.RoleProperty) prop, ms);
				if (value == null) {
					continue;
				}
				String field = ms.getRoleFieldName(prop.id);
				if ("1".equals(ms.getRoleProperty(prop.id, "maxCard"))) {
					BeanHelper.setBeanProperty(entity, field, ((List) value).isEmpty() ? null : ((List) value).get(0), serviceBean);
				} else {
					Collection targets = (Collection) BeanHelper.getBeanProperty(entity, field, serviceBean);
					targets.clear();
					targets.addAll((List) value);
				}
			} else {
				value = BeanHelper.asObject(ctx.get(serviceBean.getId() + "." + prop.id));
				if (value == null) {
					continue;
				}
				String field = ms.getAttributeFieldName(prop.id);
				if (prop.isBlob()) {
					RTXBLOBData data = BLOBHelper.getRTXBLOBData(value, serviceBean.getManager());
					if (BLOBHelper.isEmpty(data)) {
						continue;
					}
					if ("database".equals(ms.getAttributeProperty(prop.id, "storageType"))) {
						field = ms.getBLOBBinaryFieldName(prop.id);
						value = hbSession.getLobHelper().createBlob(readBytes(data));
					} else {
						RTXBLOBService blobService = serviceBean.getManager().getBLOBService();
						String name = BLOBHelper.getBLOBName(ctx.get(serviceBean.getId() + "." + prop.id + "_name"));
						File file = blobService.getNewFile(BLOBHelper.getDefaultBLOBNameIfEmpty(StringUtils.defaultIfEmpty(name,
								data.getName()), prop.id, serviceBean), prop.id);
						blobService.writeBLOB(data, file);
						field = ms.getBLOBRefFieldName(prop.id);
						value = blobService.getRelativePath(file);
					}
				} else {
					value = toFieldValue(prop.id, value);
				}
				BeanHelper.setBeanProperty(entity, field, value, serviceBean);
			}
			onModify(entityId, entity, prop, value);
		}
	}

	/**
	 * Links each source to the targets along the role, and each target to the sources along the
	 * inverse role, on both sides of the objects of the session (a role to one target keeps the last).
	 */
	public void connect(PersistentProperty.RoleProperty role, List sources, List targets, Session hbSession)
			throws RTXException {
		ModelService ms = serviceBean.getManager().getModelService();
		String inverseRoleId = ms.getInverseRoleId(role.id);
		for (Iterator iter = sources.iterator(); iter.hasNext();) {
			Object source = iter.next();
			for (Iterator i = targets.iterator(); i.hasNext();) {
				Object target = i.next();
				BeanHelper.connect(source, target, role.id, serviceBean);
				if (inverseRoleId != null) {
					BeanHelper.connect(target, source, inverseRoleId, serviceBean);
				}
			}
		}
	}

	/** Called after a property of the entity is written, with the value written. */
	protected void onModify(String entityId, Object entity, PersistentProperty prop, Object fieldValue)
			throws RTXException {
	}

	/** A context value as the attribute's field takes it; "$$NULL$$" gives null. */
	protected Object toFieldValue(String attrId, Object value) {
		return "$$NULL$$".equals(value) ? null : ConvertUtils.convert(BeanHelper.asString(value),
				serviceBean.getManager().getModelService().getAttributeJavaType(attrId));
	}

	private static byte[] readBytes(RTXBLOBData data) throws RTXException {
		InputStream in = null;
		try {
			in = data.openFileInputStream();
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new RTXException(e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** The targets of the keys that the context gives for the role, or null when it gives none. */
	private List findTargets(PersistentProperty.RoleProperty role, ModelService ms) throws RTXException {
		String targetId = ms.getRoleProperty(role.id, "target");
		EntityKey key = new EntityKey(targetId, serviceBean);
		boolean given = false;
		for (Iterator iter = role.getTargetKeyProperties().iterator(); iter.hasNext();) {
			String attrId = ((PersistentProperty.AttributeProperty) iter.next()).id;
			Object values = ctx.get(serviceBean.getId() + "." + role.id + "." + attrId);
			given |= values != null;
			key.setKeyAttributeValues(attrId, BeanHelper.asStringArray(values));
		}
		if (!given) {
			return null;
		}
		List targets = new ArrayList();
		for (Iterator iter = key.keyValuesIterator(false); iter.hasNext();) {
			Map values = (Map) iter.next();
			StringBuffer hql = new StringBuffer("from ").append(ms.getEntityClass(targetId).getName()).append(" t where ");
			List attrIds = key.getKeyAttributeIds();
			for (int i = 0; i < attrIds.size(); i++) {
				hql.append(i > 0 ? " and t." : "t.").append(ms.getAttributeFieldName((String) attrIds.get(i))).append(" = :k").append(i);
			}
			Query query = hbSession.createQuery(hql.toString());
			for (int i = 0; i < attrIds.size(); i++) {
				query.setParameter("k" + i, toFieldValue((String) attrIds.get(i), values.get(attrIds.get(i))));
			}
			Object target = query.uniqueResult();
			if (target != null) {
				targets.add(target);
			}
		}
		return targets;
	}
}
