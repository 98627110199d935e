package com.cyderex.ws.soap;

/**
 * Stand-in for the host library's SOAP binding styles: RPC (parameters wrapped in an element of
 * the operation) or document (parameters straight in the body), both literal.
 */
public enum SoapBindingStyle {

	RPC_LITERAL, DOCUMENT_LITERAL;

	/** The style of a WSDL style name: "rpc" or else document. */
	public static SoapBindingStyle of(String style) {
		return "rpc".equalsIgnoreCase(style) ? RPC_LITERAL : DOCUMENT_LITERAL;
	}
}
