package com.cyderex.ws.soap;

import org.dom4j.QName;

/**
 * Stand-in for the host library's SOAP versions: the envelope namespace, the name of the body and
 * the HTTP content type of SOAP 1.1 and 1.2.
 */
public enum SoapVersion {

	SOAP_11("1.1", "http://schemas.xmlsoap.org/soap/envelope/", "text/xml"),
	SOAP_12("1.2", "http://www.w3.org/2003/05/soap-envelope", "application/soap+xml");

	public final String version;

	public final String namespaceUri;

	public final String contentType;

	public final QName bodyQName;

	private SoapVersion(String version, String namespaceUri, String contentType) {
		this.version = version;
		this.namespaceUri = namespaceUri;
		this.contentType = contentType;
		this.bodyQName = QName.get("soap:Body", namespaceUri);
	}

	/** The version of a version number ("1.1", "1.2"); any other gives SOAP 1.1. */
	public static SoapVersion getByVersion(String version) {
		return SOAP_12.version.equals(version == null ? null : version.trim()) ? SOAP_12 : SOAP_11;
	}

	/** The version of a value (a version, its name, version number or namespace), else the default. */
	public static SoapVersion of(Object value, SoapVersion defaultVersion) {
		if (value instanceof SoapVersion) {
			return (SoapVersion) value;
		}
		for (SoapVersion v : values()) {
			if (value != null && (v.name().equals(value.toString()) || v.version.equals(value.toString())
					|| v.namespaceUri.equals(value.toString()))) {
				return v;
			}
		}
		return defaultVersion;
	}
}
