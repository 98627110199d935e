package com.cyderex.units.operation.rtx.beans;

import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * What the create units read from their descriptors. An input's context key is its
 * "parameter" attribute, by default "unitId.id".
 */
public class DescriptorBeans {

	private static String defaultParameter(Element elem, String id) {
		return elem.attributeValue("parameter", elem.getDocument().getRootElement().attributeValue("id") + "." + id);
	}

	/**
	 * A Field element: the model attribute it sets ("attribute"), its bean property (the
	 * element's text, by default the attribute's field name), its type ("type", by default the
	 * attribute's), and "notBlank" when a value in it makes the record not blank.
	 */
	public static class AttributeDescr {

		public final String attrId;

		public final String parameter;

		public final String name;

		public final String type;

		public final boolean blob;

		public final boolean clob;

		public final boolean key;

		public final boolean notBlank;

		public final Class javaClass;

		public AttributeDescr(Element elem, ModelService ms) {
			attrId = elem.attributeValue("attribute");
			parameter = defaultParameter(elem, attrId);
			name = elem.getTextTrim().length() > 0 ? elem.getTextTrim() : ms.getAttributeFieldName(attrId);
			String modelType = ms.getAttributeProperty(attrId, "type");
			type = elem.attributeValue("type", modelType == null ? "string" : modelType);
			blob = "blob".equals(type);
			clob = "true".equals(ms.getAttributeProperty(attrId, "clob"));
			key = "true".equals(ms.getAttributeProperty(attrId, "key"));
			notBlank = "true".equals(elem.attributeValue("notBlank"));
			javaClass = ms.getAttributeJavaType(attrId);
		}

		public AttributeDescr(Element elem, RTXService service) {
			this(elem, service.getManager().getModelService());
		}

		public String toString() {
			return attrId + " (" + name + ")";
		}
	}

	/**
	 * An Association element: the role ("role") that links a new object to the objects its HQL
	 * query (child HQL) finds, one query per index of its QueryInput values. It is direct (the
	 * new object holds the link) unless "direct" is "false" (the target holds it through the
	 * inverse role).
	 */
	public static class RelationshipDescr {

		public final List queryInputs = new ArrayList();

		public final String queryString;

		public final boolean isDirect;

		public final boolean isOneToOne;

		public final boolean isMaxCardMany;

		public final String name;

		public final String inverseName;

		public RelationshipDescr(Element elem, ModelService ms) {
			String roleId = elem.attributeValue("role");
			String inverseId = ms.getInverseRoleId(roleId);
			queryString = elem.elementTextTrim("HQL");
			for (Iterator iter = elem.elements("QueryInput").iterator(); iter.hasNext();) {
				queryInputs.add(new QueryInput((Element) iter.next(), ms));
			}
			isDirect = !"false".equals(elem.attributeValue("direct"));
			isMaxCardMany = !"1".equals(ms.getRoleProperty(roleId, "maxCard"));
			isOneToOne = !isMaxCardMany && inverseId != null && "1".equals(ms.getRoleProperty(inverseId, "maxCard"));
			name = ms.getRoleFieldName(roleId);
			inverseName = inverseId == null ? null : ms.getRoleFieldName(inverseId);
		}
	}

	/**
	 * A QueryInput element: the query's named parameter ("id") and the model attribute whose
	 * type its values take ("attribute", by default text).
	 */
	public static class QueryInput {

		public final String id;

		public final String parameter;

		public final Class javaClass;

		public QueryInput(Element elem, ModelService ms) {
			id = elem.attributeValue("id");
			parameter = defaultParameter(elem, id);
			javaClass = elem.attributeValue("attribute") == null ? String.class : ms.getAttributeJavaType(elem
					.attributeValue("attribute"));
		}
	}
}
