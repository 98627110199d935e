package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the runtime host's model service, served as "_model" and by
 * RTXManager.getModelService(): the application's data model, read from its model.xml. Each
 * Entity element carries id, class, database (none for a volatile entity) and its own
 * properties; its Attribute children carry id, fieldName, type, key and their properties
 * (storageType, refFieldName, ...), and "entity" is the enclosing entity; its Role children
 * carry id, fieldName, target, inverse,
 * maxCard and their properties, and "source" is the enclosing entity. Every XML attribute of
 * these elements is a property of what it describes. Each SiteView element carries id and
 * homePage, and holds Area elements (at any depth) carrying id and defaultPage. A role with
 * inverseSide="true" is the side that the mapping does not save (e.g. of a one-to-many, the many
 * side); a role with entityClass names the class mapped on its own table (e.g. a join table). An
 * entity with view="true" is a view, which the application does not write.
 */
public class ModelService extends AbstractService {

	private final Collection linkPreservedParameters = new LinkedHashSet();

	private final Map entities = new HashMap();

	private final Map attributes = new HashMap();

	private final Map roles = new HashMap();

	private final Map homePages = new LinkedHashMap();

	private final Map defaultPages = new HashMap();

	public ModelService(RTXManager manager) throws RTXException {
		super("_model", manager, null);
		File file = new File(manager.getApplicationDirectory(), "model.xml");
		if (!file.isFile()) {
			return;
		}
		try {
			Element root = new SAXReader().read(file).getRootElement();
			for (Iterator iter = root.elements("Entity").iterator(); iter.hasNext();) {
				Element entity = (Element) iter.next();
				entities.put(entity.attributeValue("id"), entity);
				for (Iterator i = entity.elements("Attribute").iterator(); i.hasNext();) {
					Element attribute = (Element) i.next();
					attribute.addAttribute("entity", entity.attributeValue("id"));
					attributes.put(attribute.attributeValue("id"), attribute);
				}
				for (Iterator i = entity.elements("Role").iterator(); i.hasNext();) {
					Element role = (Element) i.next();
					role.addAttribute("source", entity.attributeValue("id"));
					roles.put(role.attributeValue("id"), role);
				}
			}
			for (Iterator iter = root.elements("SiteView").iterator(); iter.hasNext();) {
				Element siteView = (Element) iter.next();
				homePages.put(siteView.attributeValue("id"), siteView.attributeValue("homePage"));
				for (Iterator i = siteView.selectNodes(".//Area").iterator(); i.hasNext();) {
					Element area = (Element) i.next();
					defaultPages.put(area.attributeValue("id"), area.attributeValue("defaultPage"));
				}
			}
		} catch (DocumentException e) {
			throw new RTXException("Invalid model " + file, e);
		}
	}

	/** The application's model id (setting modelId). */
	public String getModelId() {
		return getManager().getConfiguration().getStringProperty("modelId");
	}

	/** Whether the model is a sub-model of a larger application (setting subModel). */
	public boolean isSubModel() {
		return getManager().getConfiguration().getBooleanProperty("subModel");
	}

	public Collection getSiteViewIds() {
		return homePages.keySet();
	}

	/** The home page of the site view, or null. */
	public String getHomePageBySiteView(String siteViewId) {
		return (String) homePages.get(siteViewId);
	}

	/** The default page of the area, or null. */
	public String getDefaultPageByArea(String areaId) {
		return (String) defaultPages.get(areaId);
	}

	/** Names a context parameter that the links carry on from one request to the next. */
	public void addLinkPreservedParameter(String name, boolean shared) {
		linkPreservedParameters.add(name);
	}

	public Collection getLinkPreservedParameters() {
		return linkPreservedParameters;
	}

	private static Element get(Map elements, String id, String kind) {
		Element element = (Element) elements.get(id);
		if (element == null) {
			throw new IllegalArgumentException("No " + kind + " '" + id + "' in the model");
		}
		return element;
	}

	public String getEntityProperty(String entityId, String property) {
		return get(entities, entityId, "entity").attributeValue(property);
	}

	public String getAttributeProperty(String attrId, String property) {
		return get(attributes, attrId, "attribute").attributeValue(property);
	}

	public String getRoleProperty(String roleId, String property) {
		return get(roles, roleId, "role").attributeValue(property);
	}

	/**
	 * The id of the database holding the entity, or a role's relationship (that of the role's
	 * source); null for a volatile entity.
	 */
	public String getDatabaseId(String entityId) {
		return roles.containsKey(entityId) ? getDatabaseId(getRoleProperty(entityId, "source")) : getEntityProperty(entityId,
				"database");
	}

	public Collection getEntityIds() {
		return entities.keySet();
	}

	public String getEntityClassName(String entityId) {
		return getEntityProperty(entityId, "class");
	}

	/** The entity holding the attribute. */
	public String getEntityId(String attrId) {
		return get(attributes, attrId, "attribute").getParent().attributeValue("id");
	}

	public boolean isAttribute(String id) {
		return attributes.containsKey(id);
	}

	/** The entity's roles on the side that its mapping does not save. */
	public List getInverseRoleIds(String entityId) {
		List ids = new ArrayList();
		for (Iterator iter = getOutgoingRoleIds(entityId).iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			if ("true".equals(getRoleProperty(roleId, "inverseSide"))) {
				ids.add(roleId);
			}
		}
		return ids;
	}

	/** The class mapped on the role's table: its entityClass, by default its source entity's class. */
	public String getRoleEntityClassName(String roleId) {
		String name = getRoleProperty(roleId, "entityClass");
		return name != null ? name : getEntityClassName(getRoleProperty(roleId, "source"));
	}

	/** The domain name of the model's modules: the model id. */
	public String getModuleDomainName() {
		return getModelId();
	}

	/** The home page of the application: that of its first site view. */
	public String getHomePage() {
		return homePages.isEmpty() ? null : (String) homePages.values().iterator().next();
	}

	/** The name of a module in URLs: its id. */
	public String getURLName(String moduleId) {
		return moduleId;
	}

	public RTXDataModel getDataModel() {
		return new RTXDataModel(this);
	}

	public Class getEntityClass(String entityId) throws RTXException {
		String name = getEntityProperty(entityId, "class");
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RTXException("No class " + name + " for entity " + entityId, e);
		}
	}

	/** The ids of the entity's attributes, in model order. */
	public List getAttributeIds(String entityId) {
		return ids(get(entities, entityId, "entity").elements("Attribute"), false);
	}

	/** The entity and the entities whose classes its class extends, from the entity itself up. */
	public List getAncestorEntityIdsAndSelf(String entityId) throws RTXException {
		List ids = new ArrayList();
		for (Class c = getEntityClass(entityId); c != null; c = c.getSuperclass()) {
			for (Iterator iter = entities.keySet().iterator(); iter.hasNext();) {
				String id = (String) iter.next();
				if (c.getName().equals(getEntityProperty(id, "class")) && !ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	public List getKeyAttributeIds(String entityId) {
		return ids(get(entities, entityId, "entity").elements("Attribute"), true);
	}

	/** The ids of the roles whose source is the entity, in model order. */
	public List getOutgoingRoleIds(String entityId) {
		return ids(get(entities, entityId, "entity").elements("Role"), false);
	}

	private static List ids(List elements, boolean keysOnly) {
		List ids = new ArrayList();
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			Element element = (Element) iter.next();
			if (!keysOnly || "true".equals(element.attributeValue("key"))) {
				ids.add(element.attributeValue("id"));
			}
		}
		return ids;
	}

	/** The bean property holding the attribute: its fieldName, by default its id. */
	public String getAttributeFieldName(String attrId) {
		return getAttributeProperty(attrId, "fieldName") == null ? attrId : getAttributeProperty(attrId, "fieldName");
	}

	public List toFieldNames(List attrIds) {
		List names = new ArrayList();
		for (Iterator iter = attrIds.iterator(); iter.hasNext();) {
			names.add(getAttributeFieldName((String) iter.next()));
		}
		return names;
	}

	public List getKeyAttributeFieldNames(String entityId) {
		return toFieldNames(getKeyAttributeIds(entityId));
	}

	/**
	 * The bean property paths of attribute paths whose steps are separated by sep, e.g.
	 * "CartItem2Cart.cartName" gives "cart.name": each step that names a role or an attribute
	 * becomes its field; other steps stay.
	 */
	public List toFieldNames(List paths, String sep) {
		List names = new ArrayList();
		for (Iterator iter = paths.iterator(); iter.hasNext();) {
			String[] steps = StringUtils.splitByWholeSeparator((String) iter.next(), sep);
			for (int i = 0; i < steps.length; i++) {
				steps[i] = roles.containsKey(steps[i]) ? getRoleFieldName(steps[i])
						: attributes.containsKey(steps[i]) ? getAttributeFieldName(steps[i]) : steps[i];
			}
			names.add(StringUtils.join(steps, "."));
		}
		return names;
	}

	/** An output parameter's name as a bean property path (e.g. "data.productName" gives "data.name"). */
	public String getTransformedParameterName(String name) {
		return (String) toFieldNames(Collections.singletonList(name), ".").get(0);
	}

	public List toRoleFieldNames(List roleIds) {
		List names = new ArrayList();
		for (Iterator iter = roleIds.iterator(); iter.hasNext();) {
			names.add(getRoleFieldName((String) iter.next()));
		}
		return names;
	}

	/** A setting of the project (app.properties), or null. */
	public String getProjectProperty(String name) {
		return getManager().getConfiguration().getStringProperty(name);
	}

	/** The encoding of the project's text files: setting defaultFileEncoding, by default UTF-8. */
	public String getDefaultFileEncoding() {
		return StringUtils.defaultIfEmpty(getProjectProperty("defaultFileEncoding"), "UTF-8");
	}

	/** The bean property holding a BLOB's reference (its file path or name): refFieldName, by default the field. */
	public String getBLOBRefFieldName(String attrId) {
		String name = getAttributeProperty(attrId, "refFieldName");
		return name == null ? getAttributeFieldName(attrId) : name;
	}

	/** The bean property holding a BLOB's bytes in the database: binaryFieldName, by default the field. */
	public String getBLOBBinaryFieldName(String attrId) {
		String name = getAttributeProperty(attrId, "binaryFieldName");
		return name == null ? getAttributeFieldName(attrId) : name;
	}

	/** The bean property holding a text attribute stored as a CLOB: clobFieldName, by default the field. */
	public String getCLOBFieldName(String attrId) {
		String name = getAttributeProperty(attrId, "clobFieldName");
		return name == null ? getAttributeFieldName(attrId) : name;
	}

	/** The Java class of an attribute's values, from its type; text types give String. */
	public Class getAttributeJavaType(String attrId) {
		return BeanHelper.getJavaClass(getAttributeProperty(attrId, "type"));
	}

	/** The bean property holding the role's target(s): its fieldName, by default its id. */
	public String getRoleFieldName(String roleId) {
		return getRoleProperty(roleId, "fieldName") == null ? roleId : getRoleProperty(roleId, "fieldName");
	}

	public String getInverseRoleId(String roleId) {
		return getRoleProperty(roleId, "inverse");
	}

	/** Whether SOAP faults that web services answer are logged (setting logSOAPFault). */
	public boolean isLogSOAPFault() {
		return "true".equals(getManager().getConfiguration().getStringProperty("logSOAPFault"));
	}
}
