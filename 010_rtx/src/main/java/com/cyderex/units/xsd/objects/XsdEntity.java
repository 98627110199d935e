package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.objects.IXsdObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An entity object as an object of its entity's XSD-typed document: the attributes and outgoing
 * roles that the XSD mapping gives a path are its nodes, named by that path; an attribute's node
 * has the base type of the attribute's type, a role's node holds the related objects (repeated
 * for a role to many). Without an object (null) one is made when a value is set or it is saved.
 */
public class XsdEntity implements IXsdObject {

	private final String entityId;

	private Object bean;

	private final EntityPersister persister;

	private final RTXService service;

	private final List created = new ArrayList();

	public XsdEntity(String entityId, Object bean, EntityPersister persister, RTXService service) {
		this.entityId = entityId;
		this.bean = bean;
		this.persister = persister;
		this.service = service;
	}

	/** The attribute or role whose node has that name. */
	private String getNodeId(String name) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		XsdService xsdService = XsdService.get(service.getManager());
		for (Iterator iter = ms.getAttributeIds(entityId).iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			if (name.equals(getName(xsdService.getAttributeXsdPath(attrId)))) {
				return attrId;
			}
		}
		for (Iterator iter = ms.getOutgoingRoleIds(entityId).iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			if (name.equals(getName(xsdService.getRoleXsdPath(roleId)))) {
				return roleId;
			}
		}
		throw new RTXException("No node " + name + " in the document of " + entityId);
	}

	/** The node name of an XSD path; null for none. */
	private static String getName(XsdPath path) {
		return path == null ? null : path.name;
	}

	private boolean isRole(String id) {
		return !service.getManager().getModelService().getAttributeIds(entityId).contains(id);
	}

	public List getNodeNames() {
		ModelService ms = service.getManager().getModelService();
		XsdService xsdService = XsdService.get(service.getManager());
		List names = new ArrayList();
		for (Iterator iter = ms.getAttributeIds(entityId).iterator(); iter.hasNext();) {
			String path = getName(xsdService.getAttributeXsdPath((String) iter.next()));
			if (path != null) {
				names.add(path);
			}
		}
		for (Iterator iter = ms.getOutgoingRoleIds(entityId).iterator(); iter.hasNext();) {
			String path = getName(xsdService.getRoleXsdPath((String) iter.next()));
			if (path != null) {
				names.add(path);
			}
		}
		return names;
	}

	public XsdBaseType getNodeType(String name) throws RTXException {
		String id = getNodeId(name);
		return isRole(id) ? null : XsdBaseType.getByWebMlType(service.getManager().getModelService().getAttributeProperty(id, "type"));
	}

	public boolean isNodeRepeated(String name) throws RTXException {
		String id = getNodeId(name);
		return isRole(id) && !"1".equals(service.getManager().getModelService().getRoleProperty(id, "maxCard"));
	}

	public Object getNodeValue(String name) throws RTXException {
		String id = getNodeId(name);
		if (!isRole(id)) {
			return persister.getValue(bean, id);
		}
		List objects = new ArrayList();
		String targetId = service.getManager().getModelService().getRoleProperty(id, "target");
		for (Iterator iter = persister.getRelated(id, bean).iterator(); iter.hasNext();) {
			objects.add(new XsdEntity(targetId, iter.next(), persister, service));
		}
		return objects;
	}

	public void setNodeValue(String name, Object value) throws RTXException {
		if (bean == null) {
			bean = persister.create(entityId);
		}
		persister.setValue(bean, getNodeId(name), value);
	}

	public IXsdObject createNodeObject(String name) throws RTXException {
		String roleId = getNodeId(name);
		XsdEntity object = new XsdEntity(service.getManager().getModelService().getRoleProperty(roleId, "target"), null,
				persister, service);
		created.add(new Object[] { roleId, object });
		return object;
	}

	public Object save() throws RTXException {
		if (bean == null) {
			bean = persister.create(entityId);
		}
		persister.save(entityId, bean);
		for (Iterator iter = created.iterator(); iter.hasNext();) {
			Object[] node = (Object[]) iter.next();
			persister.connect((String) node[0], bean, ((XsdEntity) node[1]).bean);
		}
		created.clear();
		return bean;
	}
}
