package com.cyderex.xsd.json;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Stand-in for the host library's JSON document reader: the values of the nodes of an XSD
 * element in its JSON content (or in an object holding that content under the element's name),
 * converted to Java values. A node that may occur more than once gives an array.
 */
public class JsonDocumentReader {

	private final DocumentNode root;

	public JsonDocumentReader(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.root = DocumentNode.createRoot(element, schemas);
	}

	public List<DocumentNode> getNodes() {
		return root.getLeaves();
	}

	public Object getNodeValue(JsonNode content, DocumentNode node) throws Exception {
		if (content != null && content.has(root.getLabel()) && !root.isLeaf() && !hasChildOfRoot(content)) {
			content = content.get(root.getLabel());
		}
		List nodes = new ArrayList();
		add(nodes, content);
		LinkedList path = new LinkedList();
		for (DocumentNode n = node; n.getParent() != null; n = n.getParent()) {
			path.addFirst(n.getLabel());
		}
		for (Iterator iter = path.iterator(); iter.hasNext();) {
			String label = (String) iter.next();
			List children = new ArrayList();
			for (Iterator n = nodes.iterator(); n.hasNext();) {
				add(children, ((JsonNode) n.next()).get(label));
			}
			nodes = children;
		}
		List values = new ArrayList();
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			JsonNode value = (JsonNode) iter.next();
			values.add(Binaries.isBinaryType(node.getType()) && value.isTextual() ? new ByteArrayBinaryObject(node.getLabel(),
					Binaries.getBytes(value.asText(), node.getType())) : JsonDocumentUtils.toJavaValue(node.getType(), value));
		}
		if (!node.isMaxCardMany() && !node.getInfo().isParentIndexed()) {
			return values.isEmpty() ? null : values.get(0);
		}
		return values.toArray();
	}

	/** The values of all nodes, by node id. */
	public Map getNodeValues(JsonNode content) throws Exception {
		Map values = new LinkedHashMap();
		for (DocumentNode node : getNodes()) {
			values.put(node.getId(), getNodeValue(content, node));
		}
		return values;
	}

	private boolean hasChildOfRoot(JsonNode content) {
		for (Iterator iter = root.getChildren().iterator(); iter.hasNext();) {
			if (content.has(((DocumentNode) iter.next()).getLabel())) {
				return true;
			}
		}
		return false;
	}

	private static void add(List nodes, JsonNode node) {
		if (node != null && node.isArray()) {
			for (int i = 0; i < node.size(); i++) {
				nodes.add(node.get(i));
			}
		} else if (node != null) {
			nodes.add(node);
		}
	}
}
