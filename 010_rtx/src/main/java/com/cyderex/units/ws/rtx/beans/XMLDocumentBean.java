package com.cyderex.units.ws.rtx.beans;

import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

import org.dom4j.Document;

/*
 * Java Bean to be returned at the end of unit {@link #XMLDocumentOut} execution
 */

public class XMLDocumentBean extends ExtendedOperationUnitBean {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 1L;

	public Document getXmlDocument() {
		// Kept in the bean's own entries under "xmlDocument", not in a field. Returns null if
		// nothing was set; the cast fails if something other than a Document was stored there.
		return (Document) get("xmlDocument");
	}

	public void setXmlDocument(Document xmlDocument) {
		put("xmlDocument", xmlDocument);
	}

}
