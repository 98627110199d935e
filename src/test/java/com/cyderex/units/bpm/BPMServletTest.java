package com.cyderex.units.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.struts.AuthorizationHelper;

import example.Serve;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The process engine's servlet in the example's servlet container on loopback, asked over HTTP. */
public class BPMServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static RTXManager mgr;

	private static Server server;

	@BeforeClass
	public static void serve() throws Exception {
		mgr = new RTXManager("example/app");
		server = Serve.start(mgr, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		mgr.stop();
	}

	/** An answer: status, content type, body, cookie. */
	private static class Answer {
		int status;

		String contentType;

		byte[] body;

		String cookie;

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		Document xml() throws Exception {
			return DocumentHelper.parseText(text());
		}
	}

	/** GET (POST with a body) of a path of the server, with headers as name, value pairs. */
	private static Answer ask(Server to, String path, String body, String... headers) throws Exception {
		int port = ((ServerConnector) to.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/bpm/" + path).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		answer.status = c.getResponseCode();
		answer.contentType = c.getContentType();
		answer.cookie = c.getHeaderField("Set-Cookie");
		InputStream in = answer.status < 400 ? c.getInputStream() : c.getErrorStream();
		answer.body = IOUtils.toByteArray(in);
		return answer;
	}

	private static String soap(String operation) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><bpm:" + operation
				+ " xmlns:bpm=\"http://www.webml.org/webservices/bpm\"/></soap:Body></soap:Envelope>";
	}

	@Test
	public void wsdlOfTheProcesses() throws Exception {
		Document wsdl = ask(server, "wsdl", null).xml();
		assertEquals("definitions", wsdl.getRootElement().getName());
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		assertEquals("http://127.0.0.1:" + port + "/bpm/SOAP", wsdl.valueOf("//*[local-name()='port'][@name='Root_Port']/*/@location"));
		assertEquals("tns:SignalResponse", wsdl.valueOf("//*[local-name()='portType']/*[@name='StockArrived']/*[local-name()='output']/@message"));
		assertEquals("quantity", wsdl.valueOf("//*[local-name()='message'][@name='StockArrivedRequest']/*/@name"));
		// the messages that the port types name are all there
		assertEquals(3, wsdl.selectNodes("//*[local-name()='message'][@name='AbortProcessInstanceResponse' or @name='CancelProcessInstanceResponse' or @name='SignalResponse']").size());
	}

	@Test
	public void bamVariablesOfTheProcesses() throws Exception {
		Document vars = ask(server, "BAMVariables.xml", null).xml();
		assertEquals("order.p.order completed", vars.valueOf("//Variable[@name='Order'][@type='process']/Stop/UUID") + " "
				+ vars.valueOf("//Variable[@name='Order']/Stop/Status"));
		assertEquals("ready active", vars.valueOf("//Variable[@name='Enter order - Wait time']/Start/Status") + " "
				+ vars.valueOf("//Variable[@name='Enter order - Wait time']/Stop/Status"));
		// a service activity has a life time only, an event none
		assertEquals(1, vars.selectNodes("//Variable[starts-with(@name, 'In stock?')]").size());
		assertEquals(0, vars.selectNodes("//Variable[starts-with(@name, 'Wait a day')]").size());
	}

	@Test
	public void diagramOfAProcess() throws Exception {
		Answer answer = ask(server, "Order.png?processUUID=order.p.order", null);
		assertEquals("image/png", answer.contentType);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(answer.body));
		assertTrue(image.getWidth() > 500 && image.getHeight() > 150);
		// by its oid, as a GIF image of the same size
		BufferedImage gif = ImageIO.read(new ByteArrayInputStream(ask(server, "Order.gif?processOid=1", null).body));
		assertEquals(image.getWidth() + "x" + image.getHeight(), gif.getWidth() + "x" + gif.getHeight());
	}

	@Test
	public void userDataOfAMissingTaskIsUpToDate() throws Exception {
		String cookie = ask(server, "wsdl", null).cookie;
		assertTrue(cookie, cookie.startsWith("JSESSIONID="));
		Answer answer = ask(server, "checkUserData.service?task.oid=99", null, "Cookie", cookie.split(";")[0]);
		assertEquals("text/plain up-to-date", answer.contentType.split(";")[0] + " " + answer.text());
	}

	@Test
	public void badRequestsGetErrors() throws Exception {
		Answer incomplete = ask(server, "foo", null);
		assertEquals(500, incomplete.status);
		assertTrue(incomplete.text(), incomplete.text().contains("Invalid request, incomplete path"));
		assertEquals("error Invalid process 'Nope'", ask(server, "REST/Nope/Start", null).xml().valueOf("concat(/Error/ResultCode, ' ', /Error/ErrorMessage)"));
		assertEquals("Invalid event 'Nope' for process 'Order'", ask(server, "REST/Order/Nope", null).xml().valueOf("/Error/ErrorMessage"));
		Document fault = ask(server, "SOAP", soap("Nope")).xml();
		assertEquals("soap:Server Invalid operation 'Nope'", fault.valueOf("concat(//faultcode, ' ', //faultstring)"));
		fault = ask(server, "SOAP", "<notSoap/>").xml();
		assertEquals("Expected root element 'Envelope' but found 'notSoap'", fault.valueOf("//faultstring"));
	}

	@Test
	public void restProtectedAndSoapDisabledInTheModel() throws Exception {
		File dir = tmp.newFolder("app");
		FileUtils.copyDirectory(new File("example/app"), dir);
		File descr = new File(dir, "descr/_bpm.xml");
		FileUtils.writeStringToFile(descr, FileUtils.readFileToString(descr, "UTF-8").replace("<EnableSOAP>true</EnableSOAP>",
				"<ProtectREST>true</ProtectREST>"), "UTF-8");
		RTXManager other = new RTXManager(dir.getPath());
		Server protectedServer = Serve.start(other, 0);
		try {
			assertEquals("Missing authorization", ask(protectedServer, "REST/StockArrived", null).xml().valueOf("/Error/ErrorMessage"));
			assertEquals("Invalid user name or password", ask(protectedServer, "REST/StockArrived", null, "Authorization", "Basic "
					+ AuthorizationHelper.computeAuthorization("admin", "wrong")).xml().valueOf("/Error/ErrorMessage"));
			assertEquals("success", ask(protectedServer, "REST/StockArrived", null, "Authorization", "Basic "
					+ AuthorizationHelper.computeAuthorization("admin", "admin")).xml().valueOf("/StockArrivedResponse/ResultCode"));
			assertEquals("Service not available", ask(protectedServer, "SOAP", soap("StockArrived")).xml().valueOf("//faultstring"));
			// without SOAP the WSDL has no port types
			assertEquals(0, ask(protectedServer, "wsdl", null).xml().selectNodes("//*[local-name()='portType']").size());
		} finally {
			protectedServer.stop();
			other.stop();
		}
	}
}
