package com.cyderex.ws.rest;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Stand-in for the host library's REST error documents: an XML "error" element or a JSON
 * object, with the cause (message and exception type) and a detail (a text, an exception's stack
 * trace, or elements and fields added by the caller).
 */
public final class RestDocumentBuilder {

	private RestDocumentBuilder() {
	}

	public static Element addError(Document document) {
		return document.addElement("error");
	}

	public static void addErrorCause(Element error, String message, Exception exception) {
		Element cause = error.addElement("cause");
		cause.addElement("message").setText(message != null ? message : exception != null ? String.valueOf(exception.getMessage()) : "");
		if (exception != null) {
			cause.addElement("exception").setText(exception.getClass().getName());
		}
	}

	/** Adds the detail element, holding the detail's text (a Throwable's stack trace) when not null. */
	public static Element addErrorDetail(Element error, Object detail) {
		Element element = error.addElement("detail");
		if (detail != null) {
			element.setText(detail instanceof Throwable ? ExceptionUtils.getFullStackTrace((Throwable) detail) : detail.toString());
		}
		return element;
	}

	public static ObjectNode createJsonError() {
		ObjectNode document = JsonNodeFactory.instance.objectNode();
		document.putObject("error");
		return document;
	}

	public static void addErrorCause(ObjectNode document, String message, Exception exception) {
		ObjectNode cause = ((ObjectNode) document.get("error")).putObject("cause");
		cause.put("message", message != null ? message : exception != null ? exception.getMessage() : null);
		if (exception != null) {
			cause.put("exception", exception.getClass().getName());
		}
	}

	/** Adds the detail: its text (a Throwable's stack trace), or an object to fill when the detail is null. */
	public static ObjectNode addErrorDetail(ObjectNode document, Object detail) {
		ObjectNode error = (ObjectNode) document.get("error");
		if (detail != null) {
			error.put("detail", detail instanceof Throwable ? ExceptionUtils.getFullStackTrace((Throwable) detail) : detail.toString());
			return error;
		}
		return error.putObject("detail");
	}
}
