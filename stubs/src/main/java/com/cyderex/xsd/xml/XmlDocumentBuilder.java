package com.cyderex.xsd.xml;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentValues;
import com.cyderex.xsd.objects.IBinaryObject;

import java.util.Iterator;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Stand-in for the host library's XML document builder: builds a dom4j document of an XSD
 * element from the values set on its nodes.
 */
public class XmlDocumentBuilder extends DocumentValues {

	public XmlDocumentBuilder(XmlSchemaElement element, XmlSchemaCollection schemas) {
		super(element, schemas);
	}

	public Document build() throws Exception {
		Document document = DocumentHelper.createDocument();
		add(document, root, -1);
		return document;
	}

	private void add(Branch parent, DocumentNode node, int index) throws Exception {
		if (node.isLeaf()) {
			Object[] items = itemsOf(node, index);
			for (int i = 0; i < items.length; i++) {
				Object item = items[i];
				addElement(parent, node).setText(item instanceof IBinaryObject ? Binaries.toString((IBinaryObject) item,
						node.getType()) : XsdBaseTypeConverters.toXsdValue(node.getType(), item));
			}
			return;
		}
		int count = occurrences(node);
		for (int i = 0; i < count; i++) {
			Element element = addElement(parent, node);
			for (Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
				add(element, (DocumentNode) iter.next(), node.isMaxCardMany() ? i : index);
			}
		}
	}

	private static Element addElement(Branch parent, DocumentNode node) {
		return parent.addElement(QName.get(node.getLabel(), node.getNamespaceUri()));
	}
}
