package com.cyderex.units.ws.rtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.ws.rtx.beans.AdapterUnitBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import example.Main.Chain;
import example.TestApp;
import example.WebServices;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example application calls the web services that a copy of it answers on loopback (its
 * endpoints pointed at that copy's port), and answers requests read from files.
 */
public class WebServiceUnitsTest {

	/**
	 * Holds the rewritten copy for the whole class; tmp below is a fresh folder for each test.
	 */
	@ClassRule
	public static TemporaryFolder classTmp = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HttpServer peer;

	private static TestApp app;

	@BeforeClass
	public static void startPeer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
		peer = WebServices.serve(new RTXManager("example/app"), 0);
		File dir = classTmp.newFolder("app");
		FileUtils.copyDirectory(new File("example/app"), dir);
		// Recurses into subfolders, but only files ending in xml or wsdl are rewritten; an
		// endpoint written in any other file still names port 8089.
		for (Iterator iter = FileUtils.iterateFiles(dir, new String[] { "xml", "wsdl" }, true); iter.hasNext();) {
			File file = (File) iter.next();
			FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, "UTF-8").replace("127.0.0.1:8089",
					"127.0.0.1:" + peer.getAddress().getPort()), "UTF-8");
		}
		// Built on the copy, not on example/app, so its endpoints are the rewritten ones.
		app = new TestApp(new RTXManager(dir.getPath()));
	}

	@AfterClass
	public static void stopPeer() {
		peer.stop(0);
	}

	private static Map run(String... step) throws Exception {
		return (Map) ((Chain) app.run(step)).result;
	}

	/** An output of a result bean, as the host reads it. */
	private static Object out(Map bean, String name) throws Exception {
		// Reads an output through BeanHelper rather than with Map.get; the outputs compared below
		// take different Java types in the descriptor and WSDL modes.
		return BeanHelper.getBeanProperty(bean, name, null);
	}

	@Test
	public void soapCallInDescriptorAndWsdlMode() throws Exception {
		Map bean = run("quote", "quote.symbol=GLOBEX");
		assertEquals("success", bean.get("resultCode"));
		// Descriptor mode gives the price as the string "7.25"; WSDL mode gives a BigDecimal.
		assertEquals("7.25", out(bean, "price"));
		bean = run("quoteWsdl", "quoteWsdl.symbol=ACME");
		assertEquals(new BigDecimal("12.50"), out(bean, "price"));
	}

	@Test
	public void soapFaultEndsInError() throws Exception {
		Map bean = run("quote", "quote.symbol=NOSUCH");
		assertEquals("error", bean.get("resultCode"));
		// An unknown symbol makes the served application answer with a SOAP fault; its code and
		// string land in the result next to resultCode "error".
		assertEquals("soap:Server", bean.get("faultCode"));
		assertEquals("[quotePrice] Unable to execute service", bean.get("faultString"));
	}

	@Test
	public void restGetAndPostJsonAndXml() throws Exception {
		assertEquals(new BigDecimal("12.5"), run("restPrice", "restPrice.symbol=ACME").get("total"));
		// GLOBEX at 7.25 times quantity 4 gives 29.0; ACME at 12.50 times 2 gives 25.0 through the
		// XML variant.
		assertEquals(new BigDecimal("29.0"), run("restOrder", "restOrder.symbol=GLOBEX", "restOrder.quantity=4").get("total"));
		assertEquals(new BigDecimal("25.0"), run("restOrderXml", "restOrderXml.symbol=ACME", "restOrderXml.quantity=2").get("total"));
	}

	@Test
	public void complexElementsOfAnXmlAnswerComeOutByNodeId() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String order = "<order><price>7.25</price></order>";
				// Any path gets one order element; only "/two" gets two, which lets a test choose
				// one or many matches through the URL.
				byte[] body = ("<answer>" + order + ("/two".equals(exchange.getRequestURI().getPath()) ? order : "")
						+ "</answer>").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/xml");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			FileUtils.writeStringToFile(tmp.newFile("order.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element "
					+ "name='order'><xs:complexType><xs:sequence><xs:element name='price' type='xs:decimal'/></xs:sequence>"
					+ "</xs:complexType></xs:element></xs:schema>", "UTF-8");
			// A one-unit application whose XML answer is mapped by order.xsd; the order element is
			// a complex type, and its price child becomes the output "price".
			TestApp other = TestApp.build(tmp.getRoot(), new String[][] { { "orders", RestFulRequestResponseUnitService.class.getName(),
					"<Endpoint>http://127.0.0.1:" + server.getAddress().getPort() + "/one</Endpoint><RequestMethod>GET</RequestMethod>"
					+ "<RequestContentType>json</RequestContentType><ResponseContentType>xml</ResponseContentType><QueryStringParameters/>"
					+ "<ResponseBodyParameters><Parameter name='order' schema='order.xsd' mapping='order'/></ResponseBodyParameters>" } });
			// One order element gives a single BigDecimal.
			assertEquals(new BigDecimal("7.25"), ((Map) ((Chain) other.run("orders")).result).get("price"));
			// The endpointURL input overrides the descriptor's Endpoint; two matching elements
			// give an array of two prices.
			Map two = (Map) ((Chain) other.run("orders", "orders.endpointURL=http://127.0.0.1:" + server.getAddress().getPort() + "/two")).result;
			assertEquals(Arrays.asList(new BigDecimal("7.25"), new BigDecimal("7.25")), Arrays.asList((Object[]) two.get("price")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpErrorStatusEndsInError() throws Exception {
		// The served application answers 404 for an unknown symbol; the status ends up in
		// "exception" and the JSON error body in "text".
		Map bean = run("restOrder", "restOrder.symbol=NOSUCH", "restOrder.quantity=1");
		assertEquals("error", bean.get("resultCode"));
		assertTrue(String.valueOf(bean.get("exception")).contains("Unexpected HTTP response code 404"));
		assertEquals("{\"error\":{\"cause\":{\"message\":\"[orderTotal] Unable to execute service\"},\"detail\":{\"symbol\":[\"NOSUCH\"]}}}",
				bean.get("text"));
	}

	@Test
	public void incomingSoapAndRestRequestsAndAnErrorReply() throws Exception {
		WebServices.Answer answer = (WebServices.Answer) app.run("getQuote", "wsInputDocument=@example/app/requests/getQuote.xml");
		assertEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("<m:getQuoteResponse xmlns:m=\"urn:example:quotes\"><price>12.50</price>"));
		answer = (WebServices.Answer) app.run("orderRequest", "wsInputDocument=@example/app/requests/order.json");
		// An order for 4 at 7.25 totals 29.00, and the reply carries the header the unit sets.
		assertEquals("{\"price\":7.25,\"total\":29.00}", answer.body);
		assertEquals("EUR", answer.headers.get("X-Currency"));
		File bad = tmp.newFile("bad.xml");
		// A SOAP envelope whose body holds "other" instead of getQuote is refused with status 500
		// and a fault naming the expected element.
		FileUtils.writeStringToFile(bad, "<Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'><Body><other/></Body></Envelope>", "UTF-8");
		answer = (WebServices.Answer) app.run("getQuote", "wsInputDocument=@" + bad.getPath());
		assertEquals(500, answer.status);
		assertTrue(answer.body, answer.body.contains("<faultstring>[getQuote] Expected element 'getQuote' with namespace URI"));
		// an empty list is answered as an empty JSON array
		TestApp other = TestApp.build(tmp.newFolder(), new String[][] { { "r", ResponseUnitService.class.getName(),
				"<Response name='x' nsUri=''/><StatusCode>200</StatusCode><ContentType>json</ContentType><BodyParameters>"
				+ "<Parameter id='r.items' name='items' type='string'/><Parameter id='r.n' name='n' type='int'/></BodyParameters>" } });
		// The unit is executed directly on a hand-made context rather than through a step, and its
		// reply is read from "wsOutputDocument"; the string "3" of the int parameter comes out as
		// the number 3.
		Map ctx = new HashMap();
		ctx.put("r.items", new Object[0]);
		ctx.put("r.n", "3");
		((RTXOperationUnitService) other.mgr.getService("r")).execute(ctx, other.session);
		assertEquals("{\"items\":[],\"n\":3}", String.valueOf(ctx.get("wsOutputDocument")));
	}

	@Test
	public void getXmlFromFileHttpAndText() throws Exception {
		Map bean = run("feed", "feed.url=file://" + new File("example/app/data/prices.xml").getAbsolutePath());
		assertEquals("12.50", bean.get("first"));
		assertEquals(Boolean.TRUE, bean.get("hasAcme"));
		assertEquals(3, ((Object[]) bean.get("symbols")).length);
		// The same feed fetched over HTTP from the served application gives the same first price.
		bean = run("feed", "feed.url=http://127.0.0.1:" + peer.getAddress().getPort() + "/rest/catalog");
		assertEquals("12.50", bean.get("first"));
		// Inline text is parsed as well; one symbol, and no ACME.
		bean = run("snippet", "snippet.text=<prices><price symbol='X'/></prices>");
		assertEquals(Boolean.FALSE, bean.get("hasAcme"));
		assertEquals(1, ((Object[]) bean.get("symbols")).length);
	}

	@Test
	public void missingMandatoryInputs() throws Exception {
		// A missing URL is reported in errorMessage, naming the unit and the parameter.
		Map bean = run("feed");
		assertEquals("error", bean.get("resultCode"));
		assertEquals("[feed] Missing required URL input parameter (feed.url)", bean.get("errorMessage"));
		// A SOAP unit with neither an Endpoint nor an endpointURL input fails, and the cause is
		// found in "exception".
		TestApp other = TestApp.build(tmp.getRoot(), new String[][] { { "call", SoapRequestResponseUnitService.class.getName(),
				"<Input type='none'/><Method name='m'/>" } });
		bean = (Map) ((Chain) other.run("call")).result;
		assertEquals("error", bean.get("resultCode"));
		assertTrue(String.valueOf(bean.get("exception")).contains("required endpoint URL input parameter (call.endpointURL)"));
	}

	@Test
	public void adapterWithTwoInputDocuments() throws Exception {
		// Outputs are read through out, while the merged document is read with get as a dom4j
		// Document.
		AdapterUnitBean merged = (AdapterUnitBean) run("pricesList", "merge.minimum=4");
		assertEquals(Arrays.asList("GLOBEX", "INITECH"), Arrays.asList((Object[]) out(merged, "low")));
		String xml = ((Document) merged.get("xmlDocument")).asXML();
		assertTrue(xml, xml.contains("<item symbol=\"GLOBEX\" value=\"21.75\"/>"));
	}

	@Test
	public void basicAuthenticationAndSocketTimeout() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// Only a request carrying exactly this Authorization header is authorized; the
				// "auth" unit is expected to send it, and "anonymous" sends none.
				boolean authorized = "Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"));
				// The query "slow=1" delays the answer by 2000 ms, well beyond the 500 ms
				// SOTimeout of both units; an interrupt only cuts the delay short.
				if ("slow=1".equals(exchange.getRequestURI().getQuery())) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				byte[] body = ("{\"ok\":" + authorized + "}").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				// An unauthorized request still gets a JSON body, with ok false, under status 401.
				exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			// A descriptor body shared by both units, which differ only in the Authentication
			// element added to "auth".
			String rest = "<Endpoint>http://127.0.0.1:" + server.getAddress().getPort() + "/x</Endpoint><SOTimeout>500</SOTimeout>"
					+ "<RequestMethod>GET</RequestMethod><RequestContentType>json</RequestContentType><ResponseContentType>json"
					+ "</ResponseContentType><QueryStringParameters/><ResponseBodyParameters><Parameter name='ok' type='boolean'/>"
					+ "</ResponseBodyParameters>";
			TestApp other = TestApp.build(tmp.getRoot(), new String[][] {
					{ "auth", RestFulRequestResponseUnitService.class.getName(), rest
							+ "<Authentication httpAuthentication='Basic' httpUsername='u' httpPassword='p'/>" },
					{ "anonymous", RestFulRequestResponseUnitService.class.getName(), rest } });
			assertEquals(Boolean.TRUE, ((Map) ((Chain) other.run("auth")).result).get("ok"));
			Map bean = (Map) ((Chain) other.run("anonymous")).result;
			assertEquals("error", bean.get("resultCode"));
			// The 401 makes the result an error, yet ok is still read from the body as false.
			assertEquals(Boolean.FALSE, bean.get("ok"));
			// The override adds "?slow=1", so the answer comes after the 500 ms socket timeout and
			// the error message says it timed out.
			bean = (Map) ((Chain) other.run("auth", "auth.endpointURL=http://127.0.0.1:" + server.getAddress().getPort() + "/x?slow=1")).result;
			assertEquals("error", bean.get("resultCode"));
			assertTrue(String.valueOf(bean.get("errorMessage")), String.valueOf(bean.get("errorMessage")).contains("timed out"));
		} finally {
			server.stop(0);
		}
	}
}
