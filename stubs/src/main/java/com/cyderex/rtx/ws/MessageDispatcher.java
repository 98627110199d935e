package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.ws.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's message dispatcher: sends one HTTP request through the HTTP
 * client service and keeps the response: its text (or, for binary content, a BLOB), content type,
 * headers and status. A status other than 2xx is an unexpected response code: dispatch then
 * fails after keeping the response.
 */
public abstract class MessageDispatcher {

	protected final String url;

	private final HttpClientService clientService;

	private final HttpClientConfiguration configuration;

	private final Map httpHeaders = new LinkedHashMap();

	private boolean gzipRequest;

	private boolean ignoreResponse;

	private int statusCode;

	private Object responseMessage;

	private ContentType responseContentType;

	private final List responseBlobs = new ArrayList();

	private final Map responseHeaders = new HashMap();

	protected MessageDispatcher(String url, HttpClientService clientService, HttpClientConfiguration configuration) {
		this.url = url;
		this.clientService = clientService;
		this.configuration = configuration;
	}

	/** The HTTP method of the request, with its body. */
	protected abstract HttpMethodBase createMethod() throws RTXException, IOException;

	public void setHttpHeader(String name, String value) {
		if (name != null && value != null) {
			httpHeaders.put(name, value);
		}
	}

	public void setGzipRequest(boolean gzipRequest) {
		this.gzipRequest = gzipRequest;
	}

	public void setIgnoreResponse(boolean ignoreResponse) {
		this.ignoreResponse = ignoreResponse;
	}

	public void dispatch() throws RTXException {
		HttpMethodBase method = null;
		try {
			method = createMethod();
			for (Iterator iter = httpHeaders.entrySet().iterator(); iter.hasNext();) {
				Map.Entry header = (Map.Entry) iter.next();
				method.setRequestHeader((String) header.getKey(), (String) header.getValue());
			}
			if (gzipRequest && method instanceof EntityEnclosingMethod && ((EntityEnclosingMethod) method).getRequestEntity() != null) {
				RequestEntity entity = ((EntityEnclosingMethod) method).getRequestEntity();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				GZIPOutputStream out = new GZIPOutputStream(bytes);
				entity.writeRequest(out);
				out.close();
				((EntityEnclosingMethod) method).setRequestEntity(new ByteArrayRequestEntity(bytes.toByteArray(), entity.getContentType()));
				method.setRequestHeader("Content-Encoding", "gzip");
			}
			statusCode = clientService.execute(method, configuration);
			Header[] headers = method.getResponseHeaders();
			for (int i = 0; i < headers.length; i++) {
				responseHeaders.put(headers[i].getName(), headers[i].getValue());
			}
			if (!ignoreResponse) {
				readResponse(method);
			}
		} catch (IOException e) {
			throw new RTXException("Unable to call " + url + ": " + e, e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		if (unexpectedResponseCode()) {
			throw new RTXException("Unexpected HTTP response code " + statusCode + " from " + url);
		}
	}

	private void readResponse(HttpMethodBase method) throws IOException {
		Header type = method.getResponseHeader("Content-Type");
		responseContentType = type == null ? null : ContentType.of(type.getValue());
		byte[] body = method.getResponseBody();
		Header encoding = method.getResponseHeader("Content-Encoding");
		if (body != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
			body = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(body)));
		}
		if (body == null || body.length == 0) {
			return;
		}
		if (responseContentType == ContentType.OCTET_STREAM) {
			Header disposition = method.getResponseHeader("Content-Disposition");
			String name = disposition == null ? null : StringUtils.substringBetween(disposition.getValue() + ";", "filename=", ";");
			responseBlobs.add(new ByteArrayBLOBData(StringUtils.defaultIfEmpty(StringUtils.remove(name, '"'), "response"), body));
		} else {
			responseMessage = new String(body, StringUtils.defaultIfEmpty(method.getResponseCharSet(), "UTF-8"));
		}
	}

	public boolean unexpectedResponseCode() {
		return statusCode != 0 && (statusCode < 200 || statusCode > 299);
	}

	/** The response's text; null when it had none, was binary or was ignored. */
	public Object getResponseMessage() {
		return responseMessage;
	}

	public ContentType getResponseContentType() {
		return responseContentType;
	}

	public List getResponseBlobs() {
		return responseBlobs;
	}

	public Map getResponseHeaders() {
		return responseHeaders;
	}
}
