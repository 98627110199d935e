package com.cyderex.xsd.xml;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Stand-in for the host library's XML document reader: the values of the nodes of an XSD
 * element in a dom4j document, converted to Java values (binaries to binary objects). A node that
 * may occur more than once gives an array.
 */
public class XmlDocumentReader {

	private final DocumentNode root;

	public XmlDocumentReader(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.root = DocumentNode.createRoot(element, schemas);
	}

	public List<DocumentNode> getNodes() {
		return root.getLeaves();
	}

	public Object getNodeValue(Branch branch, DocumentNode node) throws Exception {
		List elements = new ArrayList();
		elements.add(branch instanceof Document ? ((Document) branch).getRootElement() : branch);
		LinkedList path = new LinkedList();
		for (DocumentNode n = node; n.getParent() != null; n = n.getParent()) {
			path.addFirst(n.getLabel());
		}
		for (Iterator iter = path.iterator(); iter.hasNext();) {
			String label = (String) iter.next();
			List children = new ArrayList();
			for (Iterator e = elements.iterator(); e.hasNext();) {
				children.addAll(((Element) e.next()).selectNodes("*[local-name()='" + label + "']"));
			}
			elements = children;
		}
		List values = new ArrayList();
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			String text = ((Element) iter.next()).getText();
			values.add(StringUtils.isBlank(text) ? null : Binaries.isBinaryType(node.getType()) ? new ByteArrayBinaryObject(
					node.getLabel(), Binaries.getBytes(text, node.getType())) : XsdBaseTypeConverters.toJavaValue(node.getType(), text));
		}
		if (!node.isMaxCardMany() && !node.getInfo().isParentIndexed()) {
			return values.isEmpty() ? null : values.get(0);
		}
		return values.toArray();
	}

	public Map<DocumentNode, Object> getNodeValues(Document document) throws Exception {
		Map<DocumentNode, Object> values = new LinkedHashMap<DocumentNode, Object>();
		for (DocumentNode node : getNodes()) {
			values.put(node, getNodeValue(document, node));
		}
		return values;
	}
}
