package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's writer of volatile entities. modify writes the properties
 * that the context gives into an object: an attribute from "unit.attrId" (converted to the
 * attribute's type; "$$NULL$$" clears it; a BLOB is written to a file of the upload folder), a
 * role from "unit.roleId.keyAttrId" (the object is then linked to the targets of these keys
 * alone). A property whose input is null is left as it is.
 */
public class VirtualEntityHelper {

	private final RTXService service;

	public VirtualEntityHelper(RTXService service) {
		this.service = service;
	}

	/** Deletes every object of the entity, unlinking it from its targets first, and the targets of its cascading roles. */
	public void deleteAll(String entityId, Map sessionContext) throws RTXException {
		VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
		for (Iterator iter = new ArrayList(table.getObjects()).iterator(); iter.hasNext();) {
			delete(entityId, iter.next(), sessionContext);
		}
	}

	private void delete(String entityId, Object object, Map sessionContext) throws RTXException {
		VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
		ModelService ms = service.getManager().getModelService();
		List cascaded = new ArrayList();
		for (Iterator iter = ms.getOutgoingRoleIds(entityId).iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			if (isCascadeDeleteRole(roleId)) {
				Object[] targets = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(object, ms.getRoleFieldName(roleId), service));
				for (int i = 0; i < targets.length; i++) {
					cascaded.add(new Object[] { ms.getRoleProperty(roleId, "target"), targets[i] });
				}
			}
		}
		unlinkAll(table, object, ms.getOutgoingRoleIds(entityId));
		table.getObjects().remove(object);
		for (Iterator iter = cascaded.iterator(); iter.hasNext();) {
			Object[] target = (Object[]) iter.next();
			delete((String) target[0], target[1], sessionContext);
		}
	}

	/** Whether deleting an object deletes the targets of the role too: the role's deletePolicy "cascade" in the model. */
	public boolean isCascadeDeleteRole(String roleId) {
		return "cascade".equals(service.getManager().getModelService().getRoleProperty(roleId, "deletePolicy"));
	}

	private void unlinkAll(VirtualEntityTable table, Object object, List roleIds) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		for (Iterator iter = roleIds.iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			Object[] targets = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(object, ms.getRoleFieldName(roleId), service));
			for (int i = 0; i < targets.length; i++) {
				table.disconnect(object, targets[i], roleId);
			}
		}
	}

	public void modify(VirtualEntityTable table, Object object, VirtualProperty[] properties, Map ctx, Map sessionContext)
			throws RTXException {
		ModelService ms = service.getManager().getModelService();
		for (int i = 0; i < properties.length; i++) {
			String id = properties[i].id;
			if (properties[i] instanceof VirtualProperty.RoleProperty) {
				String targetId = ms.getRoleProperty(id, "target");
				EntityKey key = new EntityKey(targetId, service);
				boolean given = false;
				for (Iterator iter = ((VirtualProperty.RoleProperty) properties[i]).getTargetKeyProperties().iterator(); iter.hasNext();) {
					String attrId = ((VirtualProperty.AttributeProperty) iter.next()).id;
					Object values = ctx.get(service.getId() + "." + id + "." + attrId);
					given |= values != null;
					key.setKeyAttributeValues(attrId, BeanHelper.asStringArray(values));
				}
				if (given) {
					List roleIds = new ArrayList();
					roleIds.add(id);
					unlinkAll(table, object, roleIds);
					VirtualEntityTable targetTable = new VirtualEntityTable(targetId, sessionContext, service);
					for (Iterator iter = key.keyValuesIterator(false); iter.hasNext();) {
						Object target = targetTable.findByKey((Map) iter.next());
						if (target != null) {
							table.connect(object, target, id);
						}
					}
				}
				continue;
			}
			Object value = BeanHelper.asObject(ctx.get(service.getId() + "." + id));
			if (value == null) {
				continue;
			}
			String field = ms.getAttributeFieldName(id);
			if (((VirtualProperty.AttributeProperty) properties[i]).blob) {
				RTXBLOBData data = BLOBHelper.getRTXBLOBData(value, service.getManager());
				if (BLOBHelper.isEmpty(data)) {
					continue;
				}
				RTXBLOBService blobService = service.getManager().getBLOBService();
				String name = BLOBHelper.getBLOBName(ctx.get(service.getId() + "." + id + "_name"));
				File file = blobService.getNewFile(BLOBHelper.getDefaultBLOBNameIfEmpty(StringUtils.defaultIfEmpty(name,
						data.getName()), id, service), id);
				blobService.writeBLOB(data, file);
				BLOBHelper.registerVirtualFile(ctx, file);
				BeanHelper.setBeanProperty(object, ms.getBLOBRefFieldName(id), blobService.getRelativePath(file), service);
				value = BLOBHelper.getRTXBLOBData(file, service.getManager());
			} else {
				value = "$$NULL$$".equals(value) ? null : ConvertUtils.convert(BeanHelper.asString(value), ms.getAttributeJavaType(id));
			}
			BeanHelper.setBeanProperty(object, field, value, service);
		}
	}
}
