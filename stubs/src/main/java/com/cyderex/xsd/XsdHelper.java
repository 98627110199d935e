package com.cyderex.xsd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Stand-in for the host library's schema helper: types, names, fixed and default values and
 * enumerations of schema objects.
 */
public final class XsdHelper {

	private XsdHelper() {
	}

	/** The type of an element (a referenced element's type for a reference), or the type itself. */
	public static XmlSchemaType getSchemaType(XmlSchemaObject object, XmlSchemaCollection schemas) {
		if (object instanceof XmlSchemaType) {
			return (XmlSchemaType) object;
		}
		if (!(object instanceof XmlSchemaElement)) {
			return null;
		}
		XmlSchemaElement element = (XmlSchemaElement) object;
		if (element.getRefName() != null) {
			return getSchemaType(schemas.getElementByQName(element.getRefName()), schemas);
		}
		if (element.getSchemaType() != null) {
			return element.getSchemaType();
		}
		return element.getSchemaTypeName() == null ? null : schemas.getTypeByQName(element.getSchemaTypeName());
	}

	public static String getName(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) object;
			return element.getName() != null ? element.getName() : element.getRefName().getLocalPart();
		}
		return object instanceof XmlSchemaType ? ((XmlSchemaType) object).getName() : null;
	}

	/** The base type of a simple type: its own name when built in, else the base of its restriction. */
	public static XsdBaseType getBaseType(XmlSchemaType type, XmlSchemaCollection schemas) {
		for (int depth = 0; type instanceof XmlSchemaSimpleType && depth < 20; depth++) {
			if (type.getQName() != null && "http://www.w3.org/2001/XMLSchema".equals(type.getQName().getNamespaceURI())) {
				return XsdBaseType.getByXsdName(type.getQName().getLocalPart());
			}
			Object content = ((XmlSchemaSimpleType) type).getContent();
			if (!(content instanceof XmlSchemaSimpleTypeRestriction)) {
				return XsdBaseType.STRING;
			}
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) content;
			type = restriction.getBaseType() != null ? restriction.getBaseType() : schemas.getTypeByQName(restriction.getBaseTypeName());
		}
		return type instanceof XmlSchemaSimpleType ? XsdBaseType.STRING : XsdBaseType.ANYTYPE;
	}

	/** The fixed value of an element, or null. */
	public static String getFixedValue(XmlSchemaObject object) {
		return object instanceof XmlSchemaElement ? ((XmlSchemaElement) object).getFixedValue() : null;
	}

	/** The default value of an element, or null. */
	public static String getDefaultValue(XmlSchemaObject object) {
		return object instanceof XmlSchemaElement ? ((XmlSchemaElement) object).getDefaultValue() : null;
	}

	/** The values that a simple type's restriction enumerates (none for other simple types). */
	public static List getEnumerationValues(XmlSchemaSimpleType type) {
		List values = new ArrayList();
		if (type != null && type.getContent() instanceof XmlSchemaSimpleTypeRestriction) {
			Iterator iter = ((XmlSchemaSimpleTypeRestriction) type.getContent()).getFacets().getIterator();
			while (iter.hasNext()) {
				Object facet = iter.next();
				if (facet instanceof XmlSchemaEnumerationFacet) {
					values.add(String.valueOf(((XmlSchemaEnumerationFacet) facet).getValue()));
				}
			}
		}
		return values;
	}
}
