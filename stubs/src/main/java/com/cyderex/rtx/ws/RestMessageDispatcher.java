package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the runtime host's REST dispatcher: sends a request of an HTTP method to the
 * endpoint, the parameters in the query string, and (POST and PUT) a body of the content type: a
 * text, a BLOB, or multipart form data (text parts, and file parts for values that are binary
 * content, then the attachments). The accepted content type is sent as the Accept header.
 */
public class RestMessageDispatcher extends MessageDispatcher {

	private final Method method;

	private final Map<String, Object> parameters;

	private final Map<String, Object> formData;

	private final ContentType contentType;

	private final Object body;

	private final Object[] attachments;

	private final RTXManager mgr;

	private RTXBLOBData blobBody;

	private ContentType acceptedContentType;

	public RestMessageDispatcher(String url, Method method, Map<String, Object> parameters, Map<String, Object> formData,
			HttpClientService clientService, ContentType contentType, HttpClientConfiguration configuration, String body,
			Object[] attachments, RTXManager mgr) {
		super(url, clientService, configuration);
		this.method = method;
		this.parameters = parameters;
		this.formData = formData;
		this.contentType = contentType;
		this.body = body;
		this.attachments = attachments;
		this.mgr = mgr;
	}

	public RestMessageDispatcher(String url, Method method, Map<String, Object> parameters, HttpClientService clientService,
			ContentType contentType, HttpClientConfiguration configuration, RTXBLOBData body, Object[] attachments, RTXManager mgr) {
		this(url, method, parameters, null, clientService, contentType, configuration, null, attachments, mgr);
		this.blobBody = body;
	}

	public RestMessageDispatcher(String url, Method method, Map<String, Object> parameters, HttpClientService clientService,
			ContentType contentType, HttpClientConfiguration configuration, String body, Object[] attachments, RTXManager mgr) {
		this(url, method, parameters, null, clientService, contentType, configuration, body, attachments, mgr);
	}

	public void setAcceptedContentType(ContentType acceptedContentType) {
		this.acceptedContentType = acceptedContentType;
	}

	protected HttpMethodBase createMethod() throws RTXException, IOException {
		HttpMethodBase http = method == Method.POST ? new PostMethod(url) : method == Method.PUT ? new PutMethod(url)
				: method == Method.DELETE ? (HttpMethodBase) new DeleteMethod(url) : new GetMethod(url);
		List query = new ArrayList();
		for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String[] values = BeanHelper.asStringArray(entry.getValue());
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					query.add(new NameValuePair((String) entry.getKey(), values[i]));
				}
			}
		}
		if (!query.isEmpty()) {
			http.setQueryString((NameValuePair[]) query.toArray(new NameValuePair[query.size()]));
		}
		if (acceptedContentType != null && acceptedContentType.getMimeType() != null) {
			http.setRequestHeader("Accept", acceptedContentType.getMimeType());
		}
		if (http instanceof EntityEnclosingMethod) {
			EntityEnclosingMethod enclosing = (EntityEnclosingMethod) http;
			if (contentType == ContentType.MULTIPART_FORM_DATA) {
				enclosing.setRequestEntity(new MultipartRequestEntity(createParts(), http.getParams()));
			} else if (blobBody != null) {
				enclosing.setRequestEntity(new ByteArrayRequestEntity(read(blobBody), contentType.getMimeType()));
			} else if (body != null && contentType != null && contentType.getMimeType() != null) {
				enclosing.setRequestEntity(new StringRequestEntity((String) body, contentType.getMimeType(), "UTF-8"));
			}
		}
		return http;
	}

	private Part[] createParts() throws IOException {
		List parts = new ArrayList();
		for (Iterator iter = formData.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Object[] values = BeanHelper.asObjectArray(entry.getValue());
			for (int i = 0; i < values.length; i++) {
				RTXBLOBData blob = values[i] instanceof String ? null : BLOBHelper.getRTXBLOBData(values[i], mgr);
				if (blob != null) {
					parts.add(new FilePart((String) entry.getKey(), new ByteArrayPartSource(blob.getName(), read(blob))));
				} else if (values[i] != null) {
					parts.add(new StringPart((String) entry.getKey(), values[i].toString(), "UTF-8"));
				}
			}
		}
		for (int i = 0; attachments != null && i < attachments.length; i++) {
			RTXBLOBData blob = BLOBHelper.getRTXBLOBData(attachments[i], mgr);
			if (blob != null) {
				parts.add(new FilePart("attachment" + (i + 1), new ByteArrayPartSource(blob.getName(), read(blob))));
			}
		}
		return (Part[]) parts.toArray(new Part[parts.size()]);
	}

	private static byte[] read(RTXBLOBData blob) throws IOException {
		InputStream in = blob.openFileInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
