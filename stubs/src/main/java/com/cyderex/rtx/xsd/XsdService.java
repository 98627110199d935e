package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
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
import org.dom4j.QName;

/**
 * Stand-in for the runtime host's XSD service: providers of the application's XSD files, and the
 * document builders and readers of a parameter mapped to a top-level element or type of one (a
 * type gives a document whose root is named after the parameter), and the XSD mapping of the
 * model's entities: an entity whose model property "xsd" names an XSD file of the application is
 * the top-level element (or type) of it that its property "xsdElement" names, by default the
 * entity id, and its attributes and roles are the child elements named after their fields.
 */
public final class XsdService {

	private final RTXManager manager;

	private XsdService(RTXManager manager) {
		this.manager = manager;
	}

	/** The XSD service of the application of the service. */
	public static XsdService get(RTXService service) {
		return new XsdService(service.getManager());
	}

	/** The provider of the entity's XSD file; null when the entity has none. */
	public IXsdProvider getEntityXsdProviderById(String entityId) throws RTXException {
		String path = manager.getModelService().getEntityProperty(entityId, "xsd");
		return path == null ? null : getProvider(path, manager);
	}

	/** The path to the attribute's element; null when its entity has no XSD, empty when the XSD lacks it. */
	public XsdPath getAttributeXsdPath(String attrId) throws RTXException {
		ModelService ms = manager.getModelService();
		return getXsdPath(ms.getAttributeProperty(attrId, "entity"), ms.getAttributeFieldName(attrId));
	}

	/** The path to the role's element; null when its source entity has no XSD, empty when the XSD lacks it. */
	public XsdPath getRoleXsdPath(String roleId) throws RTXException {
		ModelService ms = manager.getModelService();
		return getXsdPath(ms.getRoleProperty(roleId, "source"), ms.getRoleFieldName(roleId));
	}

	private XsdPath getXsdPath(String entityId, String name) throws RTXException {
		IXsdProvider provider = getEntityXsdProviderById(entityId);
		if (provider == null) {
			return null;
		}
		XmlSchemaObject entity = provider.getXmlSchemaObject(StringUtils.defaultIfEmpty(manager.getModelService()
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
		return new XsdPath(segments);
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
