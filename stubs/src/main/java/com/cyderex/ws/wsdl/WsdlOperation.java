/*
 * Holds one SOAP operation's address, action, binding style, SOAP version, namespace and input and
 * output messages, all set once by the constructor; isSecure is true only when the URL starts with
 * "https:".
 */
package com.cyderex.ws.wsdl;

import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

/**
 * Stand-in for the host library's WSDL operation: an operation of a SOAP port, with its address,
 * SOAP action, binding style, namespace and messages.
 */
public class WsdlOperation {

	private final String id;

	private final String url;

	private final String soapActionUri;

	private final SoapBindingStyle style;

	private final SoapVersion soapVersion;

	private final String namespaceUri;

	private final WsdlMessage inputMessage;

	private final WsdlMessage outputMessage;

	public WsdlOperation(String id, String url, String soapActionUri, SoapBindingStyle style, SoapVersion soapVersion,
			String namespaceUri, WsdlMessage inputMessage, WsdlMessage outputMessage) {
		this.id = id;
		this.url = url;
		this.soapActionUri = soapActionUri;
		this.style = style;
		this.soapVersion = soapVersion;
		this.namespaceUri = namespaceUri;
		this.inputMessage = inputMessage;
		this.outputMessage = outputMessage;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSecure() {
		return url != null && url.startsWith("https:");
	}

	public String getSoapActionUri() {
		return soapActionUri;
	}

	public SoapBindingStyle getStyle() {
		return style;
	}

	public SoapVersion getSoapVersion() {
		return soapVersion;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public WsdlMessage getInputMessage() {
		return inputMessage;
	}

	public WsdlMessage getOutputMessage() {
		return outputMessage;
	}
}
