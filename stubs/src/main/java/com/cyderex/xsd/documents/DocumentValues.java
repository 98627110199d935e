package com.cyderex.xsd.documents;

import com.cyderex.rtx.core.BeanHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Stand-in for the host library's common part of the XSD document builders: the document's
 * nodes and the values set on them. A value of a node below a repeating element is an array
 * whose i-th item belongs to the i-th occurrence of that element.
 */
public abstract class DocumentValues {

	protected final DocumentNode root;

	private final Map values = new HashMap();

	protected DocumentValues(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.root = DocumentNode.createRoot(element, schemas);
	}

	public List<DocumentNode> getNodes() {
		return root.getLeaves();
	}

	public void setNodeValue(DocumentNode node, Object value) {
		values.put(node, value);
	}

	/** The value of a leaf in one occurrence (index, -1 for none) of its repeating ancestor. */
	protected Object valueOf(DocumentNode leaf, int index) {
		Object value = values.get(leaf);
		if (index < 0 || !leaf.getInfo().isParentIndexed()) {
			return value;
		}
		Object[] items = BeanHelper.asObjectArray(value);
		return index < items.length ? items[index] : null;
	}

	/** The values of a leaf in one occurrence of its ancestor, as an array (one item for a single value). */
	protected Object[] itemsOf(DocumentNode leaf, int index) {
		Object value = valueOf(leaf, index);
		if (leaf.isMaxCardMany()) {
			return BeanHelper.asObjectArray(value);
		}
		value = BeanHelper.asObject(value);
		return value == null ? new Object[0] : new Object[] { value };
	}

	/** How often an element occurs: a repeating one as often as its longest value array, another once when needed. */
	protected int occurrences(DocumentNode node) {
		int count = 0;
		for (Iterator iter = node.getLeaves().iterator(); iter.hasNext();) {
			DocumentNode leaf = (DocumentNode) iter.next();
			if (values.containsKey(leaf)) {
				count = Math.max(count, node.isMaxCardMany() ? BeanHelper.getLengthAsArray(values.get(leaf)) : 1);
			}
		}
		return count == 0 && !node.isMaxCardMany() && (node.getMinOccurs() > 0 || node == root) ? 1 : count;
	}

	protected boolean hasValues() {
		for (Iterator iter = root.getLeaves().iterator(); iter.hasNext();) {
			if (values.get(iter.next()) != null) {
				return true;
			}
		}
		return false;
	}
}
