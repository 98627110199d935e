package com.cyderex.ws;

/**
 * Stand-in for the host library's content types of web-service messages, each with its MIME
 * type. of() takes a MIME type (parameters aside) or a short name such as "json".
 */
public enum ContentType {

	JSON("application/json"), XML("application/xml"), MULTIPART_FORM_DATA("multipart/form-data"),
	OCTET_STREAM("application/octet-stream"), TEXT("text/plain"), NO_CONTENT(null);

	private final String mimeType;

	private ContentType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean isJson() {
		return this == JSON;
	}

	public boolean isXml() {
		return this == XML;
	}

	public boolean isBinaryStream() {
		return this == OCTET_STREAM;
	}

	/** The content type of a MIME type or name: *json*, *xml*, multipart/*, text/*, another one binary; blank gives null. */
	public static ContentType of(String type) {
		if (type == null || type.trim().length() == 0) {
			return null;
		}
		String t = type.split(";")[0].trim().toLowerCase();
		for (ContentType contentType : values()) {
			if (contentType.name().equalsIgnoreCase(t) || t.equals(contentType.mimeType)) {
				return contentType;
			}
		}
		if (t.indexOf("json") >= 0) {
			return JSON;
		}
		if (t.indexOf("xml") >= 0) {
			return XML;
		}
		if (t.startsWith("multipart/")) {
			return MULTIPART_FORM_DATA;
		}
		return t.startsWith("text/") ? TEXT : OCTET_STREAM;
	}
}
