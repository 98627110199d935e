package com.cyderex.rtx;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's operation context of a unit: its outgoing links (the Link
 * children of its descriptor) and whether it is protected (the descriptor's protected and module
 * attributes).
 */
public class RTXOperationContextService {

	private final String unitId;

	private final Element descr;

	public RTXOperationContextService(String unitId, Element descr) {
		this.unitId = unitId;
		this.descr = descr;
	}

	/** The id of the first outgoing link for the result code, or null. */
	public String getPrimaryOutgoingLink(String resultCode) {
		List links = descr.elements("Link");
		for (int i = 0; i < links.size(); i++) {
			Element link = (Element) links.get(i);
			if (link.attributeValue("code", "success").equals(resultCode)) {
				return getLinkId(link, i);
			}
		}
		return null;
	}

	public boolean isProtected() {
		return "true".equals(descr.attributeValue("protected"));
	}

	public String getProtectedModuleId() {
		return descr.attributeValue("module");
	}

	/** The link of this unit with the id, or null. */
	RTXLinkService getLink(String linkId) {
		int i = 0;
		for (Iterator iter = descr.elementIterator("Link"); iter.hasNext(); i++) {
			Element link = (Element) iter.next();
			if (getLinkId(link, i).equals(linkId)) {
				return new RTXLinkService(linkId, link);
			}
		}
		return null;
	}

	private String getLinkId(Element link, int index) {
		return link.attributeValue("id", unitId + ".link" + index);
	}
}
