/*
 * Starts a server for the example app on loopback and drives the process engine's HTTP endpoints:
 * the WSDL, BAM variables, diagrams, REST and SOAP starts, aborts, cancels and signals, the
 * session user-data check, and error answers. The static manager and server are shared by the
 * tests that use them, so those tests read the instance OIDs they need from the answers. ask sends
 * a request and collects status, type, body and cookie; soap builds an envelope; soapValue
 * combines both with an XPath. Two tests copy the app into a temporary folder, change its
 * settings, and run a second server that they stop in a finally block.
 */
package com.cyderex.units.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.AuthorizationHelper;

import example.Serve;
import example.TestApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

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

	/**
	 * A fresh folder for each test, deleted afterwards; the two tests that change settings copy
	 * the app into it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static RTXManager mgr;

	private static Server server;

	/**
	 * Built once for the class, so every test using server sees the same engine and whatever
	 * instances earlier tests left behind.
	 */
	@BeforeClass
	public static void serve() throws Exception {
		mgr = new RTXManager("example/app");
		// Port 0 is passed, so no port is hard-coded; ask and the tests read the actual port back
		// from the first connector.
		server = Serve.start(mgr, 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server stops first, so no request reaches the manager after the manager has stopped.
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
		// Headers come in pairs, name then value, so ("Cookie", "JSESSIONID=x") sets one header;
		// an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			// Enabling output makes the request a POST, and it must happen before the body is
			// written. The Content-Type is set after the caller's headers, so it overrides one
			// passed there.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		// getResponseCode sends the request if it has not been sent, and it does not throw for an
		// error status, which is why the stream is chosen by status below.
		answer.status = c.getResponseCode();
		answer.contentType = c.getContentType();
		answer.cookie = c.getHeaderField("Set-Cookie");
		// For status 400 and up, the body can only be read from the error stream; getInputStream
		// would throw IOException there.
		InputStream in = answer.status < 400 ? c.getInputStream() : c.getErrorStream();
		answer.body = IOUtils.toByteArray(in);
		return answer;
	}

	/** A SOAP envelope of the operation, whose element holds the elements given as name, value pairs. */
	private static String soap(String operation, String... elements) {
		// For example, soap("StockArrived", "quantity", "5") gives an Envelope whose Body holds
		// bpm:StockArrived, which contains <quantity>5</quantity>.
		StringBuffer buf = new StringBuffer("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><bpm:"
				+ operation + " xmlns:bpm=\"http://www.webml.org/webservices/bpm\">");
		// Values are appended without escaping, so a value may be raw XML, like the nested
		// Parameter in serverModeRunsAnOrderOverSoap; a '<' or '&' meant as plain text would make
		// the envelope malformed.
		for (int i = 0; i < elements.length; i += 2) {
			buf.append('<').append(elements[i]).append('>').append(elements[i + 1]).append("</").append(elements[i]).append('>');
		}
		return buf.append("</bpm:").append(operation).append("></soap:Body></soap:Envelope>").toString();
	}

	/** The value of the XPath (local names) in the answer of a SOAP request to the path. */
	private static String soapValue(Server to, String path, String xpath, String operation, String... elements) throws Exception {
		return ask(to, path, soap(operation, elements)).xml().valueOf(xpath);
	}

	@Test
	public void wsdlOfTheProcesses() throws Exception {
		Document wsdl = ask(server, "wsdl", null).xml();
		assertEquals("definitions", wsdl.getRootElement().getName());
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// local-name() is used because the WSDL elements are namespaced and the XPath binds no
		// prefixes; the SOAP address must name the loopback host and this server's port.
		assertEquals("http://127.0.0.1:" + port + "/bpm/SOAP", wsdl.valueOf("//*[local-name()='port'][@name='Root_Port']/*/@location"));
		assertEquals("tns:SignalResponse", wsdl.valueOf("//*[local-name()='portType']/*[@name='StockArrived']/*[local-name()='output']/@message"));
		assertEquals("quantity", wsdl.valueOf("//*[local-name()='message'][@name='StockArrivedRequest']/*/@name"));
		// the messages that the port types name are all there
		assertEquals(3, wsdl.selectNodes("//*[local-name()='message'][@name='AbortProcessInstanceResponse' or @name='CancelProcessInstanceResponse' or @name='SignalResponse']").size());
	}

	@Test
	public void bamVariablesOfTheProcesses() throws Exception {
		Document vars = ask(server, "BAMVariables.xml", null).xml();
		// Joining two values with a space lets one assertion check both: UUID order.p.order and
		// status completed give "order.p.order completed".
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
	public void diagramOfAnInstanceShowsItsState() throws Exception {
		String order = ask(server, "REST/Order/OrderReceived", null).xml().valueOf("//ProcessInstanceOID");
		BufferedImage process = ImageIO.read(new ByteArrayInputStream(ask(server, "Order.png?processOid=1", null).body));
		BufferedImage instance = ImageIO.read(new ByteArrayInputStream(ask(server, "Order.png?processInstanceOid=" + order, null).body));
		// the start event (at 113,30 to 143,60) is filled as completed
		assertEquals(0xffffff, process.getRGB(128, 45) & 0xffffff);
		// The pixel's hex value is the failure message, so a failing run shows the colour it
		// found.
		assertTrue(Integer.toHexString(instance.getRGB(128, 45)), (instance.getRGB(128, 45) & 0xffffff) != 0xffffff);
	}

	@Test
	public void restStartsAbortsAndCancelsOrders() throws Exception {
		TestApp app = new TestApp(mgr);
		// The query parameters stock and amount go with the start event; concat joins the
		// ResultCode and the Event UUID into one string.
		Document started = ask(server, "REST/Order/OrderReceived?stock=available&amount=3", null).xml();
		assertEquals("success order.a.start", started.valueOf("concat(/OrderReceivedResponse/ResultCode, ' ', //Event/UUID)"));
		String order = started.valueOf("//Event/ProcessInstanceOID");
		assertEquals("Order " + order + " active: Order received completed, Enter order ready", ProcessUnitsTest.state(app, order));
		assertEquals(order, ask(server, "REST/AbortProcessInstance?processInstanceOid=" + order + "&reason=test", null).xml()
				.valueOf("/AbortProcessInstanceResponse/ProcessInstanceOID"));
		assertEquals("Order " + order + " aborted: Order received completed, Enter order aborted", ProcessUnitsTest.state(app, order));
		// A second instance is started for the cancel case because the first is already aborted;
		// the cancel answer itself is not checked, only the state after it.
		order = ask(server, "REST/Order/OrderReceived", null).xml().valueOf("//ProcessInstanceOID");
		ask(server, "REST/CancelProcessInstance?processInstanceOid=" + order, null);
		assertEquals("Order " + order + " cancelled: Order received cancelled, Enter order cancelled", ProcessUnitsTest.state(app, order));
	}

	@Test
	public void restSignalReachesTheWaitingRestock() throws Exception {
		TestApp app = new TestApp(mgr);
		String restock = ask(server, "REST/Restock/RestockRequested", null).xml().valueOf("//ProcessInstanceOID");
		// The signal is sent only after await has been given the state in which Goods arrived is
		// active, so the signal has a waiting instance to reach.
		ProcessUnitsTest.await(app, restock, "Restock " + restock + " active: Restock requested completed, Order goods completed, Goods arrived active");
		Document signalled = ask(server, "REST/StockArrived?quantity=5", null).xml();
		assertEquals("StockArrived " + restock, signalled.valueOf("concat(//Signal, ' ', //ProcessInstanceOID)"));
		assertTrue(ProcessUnitsTest.state(app, restock).startsWith("Restock " + restock + " completed:"));
	}

	@Test
	public void soapStartsSignalsAndCancels() throws Exception {
		TestApp app = new TestApp(mgr);
		// OrderReceived goes to SOAP/Order with stock set to missing, while CancelProcessInstance,
		// which names no process, goes to plain SOAP.
		String order = soapValue(server, "SOAP/Order", "//*[local-name()='ProcessInstanceOID']", "OrderReceived", "stock", "missing");
		assertEquals(order, soapValue(server, "SOAP", "//*[local-name()='ProcessInstanceOID']", "CancelProcessInstance",
				"ProcessInstanceOID", order));
		assertEquals("Order " + order + " cancelled: Order received cancelled, Enter order cancelled", ProcessUnitsTest.state(app, order));
		String restock = soapValue(server, "SOAP/Restock", "//*[local-name()='ProcessInstanceOID']", "RestockRequested");
		ProcessUnitsTest.await(app, restock, "Restock " + restock + " active: Restock requested completed, Order goods completed, Goods arrived active");
		assertEquals(restock, soapValue(server, "SOAP", "//*[local-name()='ProcessInstanceOID']", "StockArrived", "quantity", "5"));
	}

	@Test
	public void userDataOfTheSessionsUserAndOfATask() throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Logs in through the app's login action on the same server, with the user name and
		// password as query parameters, to get a session cookie.
		HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/login?login.username=sam&login.password=sam").openConnection();
		// Keeps only the cookie's name=value part: "JSESSIONID=abc; Path=/" becomes
		// "JSESSIONID=abc".
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(IOUtils.toString(login.getInputStream(), "UTF-8"), cookie.startsWith("JSESSIONID="));
		// The first check's answer is ignored; the check after it must say up-to-date, which sets
		// the baseline for the change below.
		ask(server, "checkUserData.service", null, "Cookie", cookie);
		Answer answer = ask(server, "checkUserData.service", null, "Cookie", cookie);
		// The content type's parameters are cut off, so "text/plain;charset=UTF-8" becomes
		// "text/plain".
		assertEquals("text/plain up-to-date", answer.contentType.split(";")[0] + " " + answer.text());
		// a new order gives Sales a task: Sam's data changed, once
		String order = ask(server, "REST/Order/OrderReceived", null).xml().valueOf("//ProcessInstanceOID");
		assertEquals("out-of-date", ask(server, "checkUserData.service", null, "Cookie", cookie).text());
		assertEquals("up-to-date", ask(server, "checkUserData.service", null, "Cookie", cookie).text());
		Object[] rows = BeanHelper.asObjectArray(((BasicContentUnitBean) new TestApp(mgr).run("orderState/",
				"orderState.processInstanceOid=" + order)).getData());
		// The oid of the second row is taken as the task to check, so the order of the unit's rows
		// matters here.
		Object task = ((Map) rows[1]).get("oid");
		assertEquals("up-to-date", ask(server, "checkUserData.service?task.oid=" + task, null, "Cookie", cookie).text());
		ask(server, "REST/CancelProcessInstance?processInstanceOid=" + order, null);
		// After the cancel, the same task check answers with a level and a message joined by '|'.
		assertEquals("warning|The activity is no longer available.", ask(server, "checkUserData.service?task.oid=" + task, null,
				"Cookie", cookie).text());
	}

	@Test
	public void badRequestsGetErrors() throws Exception {
		// A path with no operation part gets status 500, and ask reads its body from the error
		// stream.
		Answer incomplete = ask(server, "foo", null);
		assertEquals(500, incomplete.status);
		assertTrue(incomplete.text(), incomplete.text().contains("Invalid request, incomplete path"));
		assertEquals("error Invalid process 'Nope'", ask(server, "REST/Nope/Start", null).xml().valueOf("concat(/Error/ResultCode, ' ', /Error/ErrorMessage)"));
		assertEquals("Invalid event 'Nope' for process 'Order'", ask(server, "REST/Order/Nope", null).xml().valueOf("/Error/ErrorMessage"));
		// SOAP errors come back as faults; the XPaths search for faultcode and faultstring
		// anywhere, so the envelope's prefixes do not matter.
		Document fault = ask(server, "SOAP", soap("Nope")).xml();
		assertEquals("soap:Server Invalid operation 'Nope'", fault.valueOf("concat(//faultcode, ' ', //faultstring)"));
		// the server-mode operations only in server mode
		assertEquals("Start process end-point not enabled", ask(server, "SOAP", soap("StartProcess")).xml().valueOf("//faultstring"));
		fault = ask(server, "SOAP", "<notSoap/>").xml();
		assertEquals("Expected root element 'Envelope' but found 'notSoap'", fault.valueOf("//faultstring"));
	}

	@Test
	public void serverModeRunsAnOrderOverSoap() throws Exception {
		File dir = tmp.newFolder("app");
		FileUtils.copyDirectory(new File("example/app"), dir);
		// The last argument appends to the file, and the leading newline keeps the new property
		// off the last existing line if that line has no terminator.
		FileUtils.writeStringToFile(new File(dir, "app.properties"), "\nbpm.serverMode=true\n", "UTF-8", true);
		RTXManager other = new RTXManager(dir.getPath());
		// A second server on its own port; the finally block stops it and its manager even when an
		// assertion fails.
		Server serverMode = Serve.start(other, 0);
		try {
			// XPath prefix for the children of the operation's response element inside the SOAP
			// Body, matched by local name.
			String at = "//*[local-name()='Body']/*/";
			assertEquals("3 3", soapValue(serverMode, "SOAP", "concat(" + at + "User/UserOID, ' ', " + at + "User/GroupOID)",
					"AuthenticateUser", "Username", "sam", "Password", "sam"));
			assertEquals("order.a.start", soapValue(serverMode, "SOAP", at + "StartEvents/StartEvent/UUID", "GetStartEvents", "UserOID", "3"));
			// The start uses UserOID, GroupOID and the start event's UUID from GetStartEvents; the
			// expected instance OID 1 and activity OID 2 hold only if this copy's engine has run
			// no instance before.
			Document started = ask(serverMode, "SOAP", soap("StartProcess", "UserOID", "3", "GroupOID", "3", "StartEvent", "order.a.start")).xml();
			assertEquals("1 2 Enter order active", started.valueOf("concat(" + at + "ProcessInstanceOID, ' ', " + at + "ActivityInstance/OID, ' ', "
					+ at + "ActivityInstance/Name, ' ', " + at + "ActivityInstance/Status)"));
			// Completes Enter order with stock set to available, passed as raw XML inside
			// OutputParameters; only the effect is checked, further below.
			soapValue(serverMode, "SOAP", at + "ResultCode", "CompleteActivityInstance", "UserOID", "3", "GroupOID", "3",
					"ActivityInstanceOID", "2", "OutputParameters", "<Parameter><Name>stock</Name><Value>available</Value></Parameter>");
			// Anna of Store takes up the shipping and completes it
			assertEquals("4 Ship order ready", soapValue(serverMode, "SOAP", "concat(" + at + "ActivityInstances/ActivityInstance/OID, ' ', "
					+ at + "ActivityInstances/ActivityInstance/Name, ' ', " + at + "ActivityInstances/ActivityInstance/Status)",
					"GetActivityInstances", "UserOID", "4"));
			assertEquals("active", soapValue(serverMode, "SOAP", at + "ActivityInstance/Status", "ResumeActivityInstance", "UserOID", "4",
					"GroupOID", "4", "ActivityInstanceOID", "4"));
			assertEquals("active 4", soapValue(serverMode, "SOAP", "concat(" + at + "ActivityInstance/Status, ' ', " + at + "ActivityInstance/GroupOID)",
					"GetActivityInstance", "UserOID", "4", "ActivityInstanceOID", "4"));
			soapValue(serverMode, "SOAP", at + "ResultCode", "CompleteActivityInstance", "UserOID", "4", "GroupOID", "4", "ActivityInstanceOID", "4");
			assertEquals("completed available", soapValue(serverMode, "SOAP", "concat(" + at + "ProcessInstance/Status, ' ', " + at
					+ "ProcessInstance/Parameters/Parameter[Name='stock']/Value)", "GetProcessInstance", "UserOID", "4", "ProcessInstanceOID", "1"));
			assertEquals("Missing GroupOID request element", soapValue(serverMode, "SOAP", "//faultstring", "StartProcess", "UserOID", "3"));
		} finally {
			serverMode.stop();
			other.stop();
		}
	}

	@Test
	public void restProtectedAndSoapDisabledInTheModel() throws Exception {
		File dir = tmp.newFolder("app");
		FileUtils.copyDirectory(new File("example/app"), dir);
		// The descriptor is edited as text: one replace both removes the EnableSOAP element and
		// adds ProtectREST, and if the exact text is not found, nothing changes and the assertions
		// below fail.
		File descr = new File(dir, "descr/_bpm.xml");
		FileUtils.writeStringToFile(descr, FileUtils.readFileToString(descr, "UTF-8").replace("<EnableSOAP>true</EnableSOAP>",
				"<ProtectREST>true</ProtectREST>"), "UTF-8");
		RTXManager other = new RTXManager(dir.getPath());
		Server protectedServer = Serve.start(other, 0);
		try {
			assertEquals("Missing authorization", ask(protectedServer, "REST/StockArrived", null).xml().valueOf("/Error/ErrorMessage"));
			// Basic authorization carries credentials computed by AuthorizationHelper; a wrong
			// password is refused here, and the right one succeeds next.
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
