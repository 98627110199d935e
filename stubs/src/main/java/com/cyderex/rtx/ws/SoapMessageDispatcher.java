package com.cyderex.rtx.ws;

import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.soap.SoapVersion;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

/**
 * Stand-in for the runtime host's SOAP dispatcher: POSTs an envelope to the endpoint, with the
 * SOAP action as the SOAPAction header (SOAP 1.1) or the content type's action (SOAP 1.2).
 */
public class SoapMessageDispatcher extends MessageDispatcher {

	private final String soapAction;

	private final Document envelope;

	public SoapMessageDispatcher(String url, String soapAction, Document envelope, HttpClientService clientService,
			HttpClientConfiguration configuration) {
		super(url, clientService, configuration);
		this.soapAction = StringUtils.defaultString(soapAction);
		this.envelope = envelope;
	}

	protected HttpMethodBase createMethod() throws IOException {
		PostMethod post = new PostMethod(url);
		SoapVersion version = SoapVersion.of(envelope.getRootElement().getNamespaceURI(), SoapVersion.SOAP_11);
		String contentType = version.contentType;
		if (version == SoapVersion.SOAP_11) {
			post.setRequestHeader("SOAPAction", "\"" + soapAction + "\"");
		} else if (soapAction.length() > 0) {
			contentType += "; action=\"" + soapAction + "\"";
		}
		post.setRequestEntity(new StringRequestEntity(XMLUtils.toString(envelope), contentType, "UTF-8"));
		return post;
	}
}
