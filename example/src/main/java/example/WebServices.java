package example;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Answers the application's web services (the operations of its web-services descriptor) as the
 * runtime host does: a SOAP or REST request for an operation goes into a new operation context
 * (the parsed request document as "wsInputDocument", the service mode, the operation's model,
 * the SOAP version, the request parameters, the HTTP request and response), the operation's
 * chain runs from its first unit, and the "wsOutputDocument" that the chain leaves is the answer,
 * with the status "httpStatusCode" (a SOAP answer wrapped in an envelope unless it is one).
 * serve answers HTTP requests on loopback: POST /soap/PORT (the operation is the body's first
 * element) and /rest/OPERATION (any method; a JSON or XML body).
 */
public class WebServices {

	/** An answer: HTTP status, content type, body, headers, and the units that the chain passed. */
	public static class Answer {
		public int status;

		public String contentType;

		public String body;

		public final Map headers = new TreeMap();

		public final List trace = new ArrayList();
	}

	/** The operation of the application whose chain starts at the unit, or null. */
	public static OperationModel getOperation(RTXManager mgr, String unitId) {
		return WSService.get(mgr).getWebServicesModel().getOperationByUnit(unitId);
	}

	public static Answer answer(RTXManager mgr, Map session, OperationModel operation, MockHttpServletRequest request)
			throws Exception {
		Answer answer = new Answer();
		MockHttpServletResponse response = new MockHttpServletResponse();
		Map context = ContextFactory.createNewLocalContext();
		context.put("HTTP_SERVLET_REQUEST", request);
		context.put("HTTP_SERVLET_RESPONSE", response);
		context.put("com.cyderex.rtx.WR_REQUEST_PARAMETERS", new HashMap(request.getParameterMap()));
		byte[] body = request.getInputStream() == null ? null : IOUtils.toByteArray(request.getInputStream());
		SoapVersion version = null;
		if (operation.port != null) {
			Document envelope = XMLUtils.parse(new ByteArrayInputStream(body));
			version = SoapVersion.of(envelope.getRootElement().getNamespaceURI(), SoapVersion.SOAP_11);
			context.put("com.cyderex.rtx.WR_SERVICE_MODE", ServiceMode.SOAP);
			context.put("com.cyderex.rtx.WS_OPERATION_MODEL", operation);
			context.put("com.cyderex.rtx.SOAP_VERSION", version);
			context.put("wsInputDocument", envelope);
		} else {
			context.put("com.cyderex.rtx.WR_SERVICE_MODE", ServiceMode.REST);
			ContentType type = ContentType.of(request.getContentType());
			if (body != null && body.length > 0 && (type == ContentType.JSON || type == ContentType.XML)) {
				context.put("wsInputDocument", type == ContentType.JSON ? (Object) JsonDocumentUtils.parse(new String(body,
						"UTF-8")) : XMLUtils.parse(new ByteArrayInputStream(body)));
			}
		}
		mgr.executeChain(operation.unitId, context, session, answer.trace);
		Object output = context.get("wsOutputDocument");
		answer.status = NumberUtils.toInt(BeanHelper.asString(context.get("httpStatusCode")), output == null ? 500 : 200);
		for (Iterator iter = response.getHeaderNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			answer.headers.put(name, response.getHeader(name));
		}
		if (version != null) {
			answer.contentType = version.contentType;
			answer.body = output == null ? null : XMLUtils.toString(toEnvelope((Document) output, version));
		} else if (output instanceof JsonNode) {
			answer.contentType = ContentType.JSON.getMimeType();
			answer.body = JsonDocumentUtils.toString((JsonNode) output);
		} else {
			answer.contentType = ContentType.XML.getMimeType();
			answer.body = output == null ? null : XMLUtils.toString((Document) output);
		}
		return answer;
	}

	/** The SOAP envelope of an answer: the document itself when it is one, else its root (or a document/literal answer's elements) in a body. */
	private static Document toEnvelope(Document answer, SoapVersion version) {
		if (SoapDocumentReader.getSOAPBody(answer.getRootElement()) != null) {
			return answer;
		}
		Document document = XMLUtils.newDocument();
		Element body = SoapDocumentBuilder.addSOAPBody(SoapDocumentBuilder.addSOAPEnvelope(document, version));
		Element root = answer.getRootElement();
		List elements = "DocumentLiteralFakeRoot".equals(root.getName()) ? root.elements() : java.util.Collections.singletonList(root);
		for (Iterator iter = elements.iterator(); iter.hasNext();) {
			body.add(((Element) iter.next()).createCopy());
		}
		return document;
	}

	/** Answers the application's web services over HTTP at 127.0.0.1 and the port (0: any free one). */
	public static HttpServer serve(final RTXManager mgr, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
					MockHttpServletRequest request = toRequest(exchange, body);
					String[] path = StringUtils.split(exchange.getRequestURI().getPath(), "/");
					WebServicesModel model = WSService.get(mgr).getWebServicesModel();
					OperationModel operation = null;
					if (path.length == 2 && "soap".equals(path[0])) {
						Element first = SoapDocumentReader.getSOAPBodyFirstChild(XMLUtils.parse(
								new ByteArrayInputStream(body)).getRootElement());
						operation = first == null ? null : model.getOperation(first.getName());
						operation = operation != null && operation.port != null && operation.port.name.equals(path[1]) ? operation : null;
					} else if (path.length == 2 && "rest".equals(path[0])) {
						operation = model.getOperation(path[1]);
						operation = operation != null && operation.port == null ? operation : null;
					}
					if (operation == null) {
						write(exchange, 404, "text/plain", "No web service operation at " + exchange.getRequestURI());
						return;
					}
					Answer answer = answer(mgr, ContextFactory.createNewSessionContext(), operation, request);
					for (Iterator iter = answer.headers.entrySet().iterator(); iter.hasNext();) {
						Map.Entry header = (Map.Entry) iter.next();
						exchange.getResponseHeaders().add((String) header.getKey(), String.valueOf(header.getValue()));
					}
					write(exchange, answer.status, answer.contentType + "; charset=UTF-8", answer.body);
				} catch (Exception e) {
					write(exchange, 500, "text/plain", String.valueOf(e));
				}
			}
		});
		server.start();
		return server;
	}

	private static MockHttpServletRequest toRequest(HttpExchange exchange, byte[] body) throws IOException {
		MockHttpServletRequest request = new MockHttpServletRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
		String query = exchange.getRequestURI().getRawQuery();
		String[] pairs = StringUtils.split(query, "&");
		for (int i = 0; pairs != null && i < pairs.length; i++) {
			request.addParameter(URLDecoder.decode(StringUtils.substringBefore(pairs[i], "="), "UTF-8"),
					URLDecoder.decode(StringUtils.substringAfter(pairs[i], "="), "UTF-8"));
		}
		for (Iterator iter = exchange.getRequestHeaders().entrySet().iterator(); iter.hasNext();) {
			Map.Entry header = (Map.Entry) iter.next();
			for (Iterator values = ((List) header.getValue()).iterator(); values.hasNext();) {
				request.addHeader((String) header.getKey(), values.next());
			}
		}
		request.setContentType(exchange.getRequestHeaders().getFirst("Content-Type"));
		request.setContent(body);
		return request;
	}

	private static void write(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
