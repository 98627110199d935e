package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentReader;
import com.cyderex.xsd.xml.XmlDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Stand-in for the runtime host's XSD service: providers of the application's XSD files, and the
 * document builders and readers of a parameter mapped to a top-level element or type of one (a
 * type gives a document whose root is named after the parameter). The service ("_xsd") also
 * gives the XSD mapping of the data model: an entity whose model property "xsd" names an XSD file
 * of the application is the top-level element (or type) of it that its property "xsdElement"
 * names, by default the entity id; an attribute's or role's node in its entity's document is
 * named by its model property "xsdPath", by default (in an entity with an XSD) its field, and is
 * the child element of that name in the entity's XSD. Without an XSD of its entity, an attribute
 * or role is mapped only by its xsdPath.
 */
public class XsdService extends AbstractService {

	public XsdService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** The service "_xsd" of the manager. */
	public static XsdService get(RTXManager mgr) {
		return (XsdService) mgr.getService("_xsd");
	}

	/** The XSD service of the application of the service. */
	public static XsdService get(RTXService service) {
		return get(service.getManager());
	}

	/** The provider of the entity's XSD file; null when the entity has none. */
	public IXsdProvider getEntityXsdProviderById(String entityId) throws RTXException {
		String path = getManager().getModelService().getEntityProperty(entityId, "xsd");
		return path == null ? null : getProvider(path, getManager());
	}

	/** The path of the attribute's node in its entity's document; null for an attribute not mapped. */
	public XsdPath getAttributeXsdPath(String attrId) {
		ModelService ms = getManager().getModelService();
		return getXsdPath(ms.getAttributeProperty(attrId, "entity"), ms.getAttributeProperty(attrId, "xsdPath"),
				ms.getAttributeFieldName(attrId));
	}

	/** The path of the role's node in its source entity's document; null for a role not mapped. */
	public XsdPath getRoleXsdPath(String roleId) {
		ModelService ms = getManager().getModelService();
		return getXsdPath(ms.getRoleProperty(roleId, "source"), ms.getRoleProperty(roleId, "xsdPath"),
				ms.getRoleFieldName(roleId));
	}

	/**
	 * The path of the node named name (by default fieldName) in the entity's document: with an XSD
	 * of the entity, its element and the child element of that name (none when the XSD lacks it).
	 */
	private XsdPath getXsdPath(String entityId, String name, String fieldName) {
		IXsdProvider provider;
		try {
			provider = getEntityXsdProviderById(entityId);
		} catch (RTXException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (provider == null) {
			return name == null ? null : new XsdPath(name, new ArrayList());
		}
		name = StringUtils.defaultIfEmpty(name, fieldName);
		XmlSchemaObject entity = provider.getXmlSchemaObject(StringUtils.defaultIfEmpty(getManager().getModelService()
				.getEntityProperty(entityId, "xsdElement"), entityId));
		XmlSchemaType type = XsdHelper.getSchemaType(entity, provider.getXmlSchemas());
		List segments = new ArrayList();
		if (type instanceof XmlSchemaComplexType && ((XmlSchemaComplexType) type).getParticle() instanceof XmlSchemaGroupBase) {
			Iterator iter = ((XmlSchemaGroupBase) ((XmlSchemaComplexType) type).getParticle()).getItems().getIterator();
			while (iter.hasNext() && segments.isEmpty()) {
				Object item = iter.next();
				if (item instanceof XmlSchemaElement && name.equals(XsdHelper.getName((XmlSchemaObject) item))) {
					segments.add(entity);
					segments.add(item);
				}
			}
		}
		return new XsdPath(name, segments);
	}

	/** The provider of an XSD file of the application folder. */
	public static IXsdProvider getProvider(String path, RTXManager mgr) throws RTXException {
		final XmlSchemaCollection schemas = new XmlSchemaCollection();
		File file = new File(mgr.getApplicationDirectory(), path);
		try {
			schemas.setBaseUri(file.getParentFile().toURI().toString());
			schemas.read(new StreamSource(file), null);
		} catch (Exception e) {
			throw new RTXException("Invalid XSD file " + file, e);
		}
		return new IXsdProvider() {
			public IXsdProvider getXmlSchemaObjectProvider() {
				return this;
			}

			public XmlSchemaObject getXmlSchemaObject(String name) {
				XmlSchema[] all = schemas.getXmlSchemas();
				for (int i = 0; i < all.length; i++) {
					javax.xml.namespace.QName qName = new javax.xml.namespace.QName(all[i].getTargetNamespace(), name);
					if (all[i].getElementByName(qName) != null) {
						return all[i].getElementByName(qName);
					}
					if (all[i].getTypeByName(qName) != null) {
						return all[i].getTypeByName(qName);
					}
				}
				return null;
			}

			public XmlSchemaCollection getXmlSchemas() {
				return schemas;
			}
		};
	}

	public static XmlDocumentBuilder createXmlDocumentBuilder(IXsdProvider provider, QName qName, String mapping) {
		return new XmlDocumentBuilder(getElement(provider, qName, mapping), provider.getXmlSchemas());
	}

	public static XmlDocumentReader createXmlDocumentReader(IXsdProvider provider, QName qName, String mapping) {
		return new XmlDocumentReader(getElement(provider, qName, mapping), provider.getXmlSchemas());
	}

	public static JsonDocumentBuilder createJsonDocumentBuilder(IXsdProvider provider, QName qName, String mapping,
			boolean repeated, long minCard) {
		return new JsonDocumentBuilder(getElement(provider, qName, mapping), provider.getXmlSchemas(), repeated, minCard);
	}

	public static JsonDocumentReader createJsonDocumentReader(IXsdProvider provider, QName qName, String mapping) {
		return new JsonDocumentReader(getElement(provider, qName, mapping), provider.getXmlSchemas());
	}

	private static XmlSchemaElement getElement(IXsdProvider provider, QName qName, String mapping) {
		XmlSchemaObject object = provider.getXmlSchemaObjectProvider().getXmlSchemaObject(mapping);
		if (object instanceof XmlSchemaElement) {
			return (XmlSchemaElement) object;
		}
		if (!(object instanceof XmlSchemaType)) {
			throw new IllegalArgumentException("No element or type '" + mapping + "' in the XSD");
		}
		XmlSchemaElement element = new XmlSchemaElement();
		element.setName(qName.getName());
		element.setQName(new javax.xml.namespace.QName(qName.getNamespaceURI(), qName.getName()));
		element.setSchemaType((XmlSchemaType) object);
		return element;
	}
}
