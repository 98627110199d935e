package com.cyderex.xsd.documents;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Stand-in for the host library's document node: an element of an XSD-typed document. The
 * builders and readers hand out the nodes of simple type (the leaves that carry values); the id
 * of a node is the path of element names below the document's root, joined by dots (the root's
 * own name when the root is of simple type).
 */
public class DocumentNode {

	/** What a node knows of its place in the document. */
	public static class Info {

		private final boolean parentIndexed;

		Info(boolean parentIndexed) {
			this.parentIndexed = parentIndexed;
		}

		/** True when an element that holds this node may repeat. */
		public boolean isParentIndexed() {
			return parentIndexed;
		}
	}

	private final String id;

	private final String label;

	private final String namespaceUri;

	private final XsdBaseType type;

	private final boolean maxCardMany;

	private final long minOccurs;

	private final DocumentNode parent;

	private final Info info;

	final List children = new ArrayList();

	private DocumentNode(XmlSchemaElement element, DocumentNode parent, XmlSchemaCollection schemas) {
		XmlSchemaElement declared = element.getRefName() != null ? schemas.getElementByQName(element.getRefName()) : element;
		this.label = XsdHelper.getName(element);
		this.namespaceUri = declared.getQName() != null ? declared.getQName().getNamespaceURI() : "";
		this.parent = parent;
		this.id = parent == null ? label : parent.parent == null ? label : parent.id + "." + label;
		this.maxCardMany = parent != null && element.getMaxOccurs() > 1;
		this.minOccurs = element.getMinOccurs();
		this.info = new Info(parent != null && (parent.maxCardMany || parent.info.parentIndexed));
		XmlSchemaType schemaType = XsdHelper.getSchemaType(element, schemas);
		if (schemaType instanceof XmlSchemaComplexType) {
			this.type = null;
			Object particle = ((XmlSchemaComplexType) schemaType).getParticle();
			if (particle instanceof XmlSchemaGroupBase) {
				XmlSchemaGroupBase group = (XmlSchemaGroupBase) particle;
				for (int i = 0; i < group.getItems().getCount(); i++) {
					if (group.getItems().getItem(i) instanceof XmlSchemaElement) {
						children.add(new DocumentNode((XmlSchemaElement) group.getItems().getItem(i), this, schemas));
					}
				}
			}
		} else {
			this.type = schemaType == null ? XsdBaseType.ANYTYPE : XsdHelper.getBaseType(schemaType, schemas);
		}
	}

	/** The root node of a document of the element. */
	public static DocumentNode createRoot(XmlSchemaElement element, XmlSchemaCollection schemas) {
		return new DocumentNode(element, null, schemas);
	}

	/** The leaves below (or at) the node, in document order. */
	public List getLeaves() {
		List leaves = new ArrayList();
		if (isLeaf()) {
			leaves.add(this);
		}
		for (int i = 0; i < children.size(); i++) {
			leaves.addAll(((DocumentNode) children.get(i)).getLeaves());
		}
		return leaves;
	}

	public List getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return type != null;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public XsdBaseType getType() {
		return type;
	}

	public boolean isMaxCardMany() {
		return maxCardMany;
	}

	public long getMinOccurs() {
		return minOccurs;
	}

	public DocumentNode getParent() {
		return parent;
	}

	public Info getInfo() {
		return info;
	}

	public String toString() {
		return id;
	}
}
