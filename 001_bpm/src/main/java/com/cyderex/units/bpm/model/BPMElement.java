package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Base class models of a BP document.
 * @see {@link BPMNode}
 */
public class BPMElement {
	/**
	 * Prefix-to-URI table for getAttribute. Only "gr" is registered, so any other prefix is looked
	 * up with a null namespace URI.
	 */
	static private final Map NAMESPACES = new HashMap();

	static {
		NAMESPACES.put("gr", "http://www.cyderex.com/2006/WebML/Graph");
    }
	
	/** The XML element of the model. */ 
	protected final Element element;
	
	/** The RTXManager instance for accessing resources. */
	protected final RTXManager rtx;
	
	/** true is related to a prototype project. */
	protected final boolean prototype;

	/**
	 * The constructor.
	 * @param element the element to model
	 * @param rtx the RTXManager instance
	 * @throws RTXException if fails
	 */
	protected BPMElement(Element element, RTXManager rtx) throws RTXException {
		this.element = element;
		this.rtx = rtx;
        // BPModel copies its prototype flag onto each project root before building models. Any
        // value other than exactly "true", including a missing attribute, gives false.
        this.prototype = "true".equals(element.getDocument().getRootElement().valueOf("@prototype"));
	}

	/** Could be called by the reading method to configure things after
	 * the model has been completely created. */
	protected void postInit() throws RTXException {
	}

	/**
	 * Gets an attribute of the source XML element.
	 * @param attrName the attribute name
	 * @return the attribute value.
	 */
	public String getAttribute(String attrName) {
		// Prefixed names such as "gr:x" are resolved through NAMESPACES. A leading colon (index 0)
		// falls through to a plain lookup. A missing attribute yields "" rather than null.
		if (attrName.indexOf(":") > 0) {
			String prefix = StringUtils.substringBefore(attrName, ":");
			String uri = (String) NAMESPACES.get(prefix);
			return element.attributeValue(QName.get(attrName, uri), "");
		}
		return element.attributeValue(attrName, "");
	}

	/**
	 * Gets the name attribute.
	 * @return the name.
	 */
	public String getName() {
		return getAttribute("name");
	}

	/**
	 * Gets the description.
	 * @return the description.
	 */
	public String getDescription() {
		return StringUtils.defaultIfEmpty(element.valueOf("Description"), null);
	}

	/**
	 * Gets the description-bundle key, if exists.
	 * @return the description-bundle key.
	 */
	protected String getDescriptionBundleKey() {
		if (StringUtils.isBlank(element.valueOf("Description"))) {
			return null;
		}

		List keys = new ArrayList();
		Element desc = element;
		// Walks up to BPMProject, putting each name in front so keys run from outer to inner. A
		// Parameters element is stepped over to its parent. Example: task "Send Mail" in lane
		// "Lane 1" in pool "Pool A" gives "poola.lane1.sendmail.description".
		while (desc != null && !desc.getName().equals("BPMProject")) {
			if (desc.getName().equals("Parameters")) {
				desc = desc.getParent();
			}
			keys.add(0, desc.valueOf("@name"));
			desc = desc.getParent();
		}
		keys.add("description");
		return StringUtils.remove(StringUtils.join(keys, "."), " ").toLowerCase();
	}

	/**
	 * Gets the id of the resource.
	 * @return the id.
	 */
	public String getId() {
		return getAttribute("id");
	}

	/**
	 * Gets the the short id of the resource, that is without the URL-paths.
	 * @return the id.
	 */
	public String getShortId() {
		String id = getAttribute("id");
		// An id without '#' makes substringAfterLast return "", so the full id is returned.
		return StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(id, "#"), id);
	}

	public RTXManager getManager() {
		return rtx;
	}
	
	protected List makeUnmodifiable(List l) {
		if (l == null) {
			return null;
		} else if (l.isEmpty()) {
			// Empty input maps to the shared empty list rather than a wrapper.
			return ListUtils.EMPTY_LIST;
		} else {
			return ListUtils.unmodifiableList(l);
		}
	}

	protected Set makeUnmodifiable(Set s) {
		if (s == null) {
			return null;
		} else if (s.isEmpty()) {
			return SetUtils.EMPTY_SET;
		} else {
			return SetUtils.unmodifiableSet(s);
		}
	}	
	
	public String getNameAndId() {
		String name = this.getName();
		String id = this.getId();

		// Only a '#' after position 0 strips the prefix. Example: name "Order", id "p.xml#n3"
		// gives "Order[n3]". A blank name gives just "n3".
		if (id.indexOf("#") > 0) {
			id = StringUtils.substringAfterLast(id, "#");
		}

		if (StringUtils.isBlank(name)) {
			return id;
		} else {
			return new StringBuffer(name).append("[").append(id).append("]").toString();
		}
	}
	
	public boolean isPrototype() {
		return prototype;
	}
}
