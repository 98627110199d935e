/*
 * Runs the example application's order and restock processes through its units: starting,
 * completing, saving, leaving, failing, rolling back, assigning and cancelling tasks, deleting
 * instances, timer jobs, signals, messages, diagrams and notification mails. start either uses
 * example/app as it is, or a temporary copy with text replacements, and keeps the resulting app in
 * a field so that the @After method can stop its manager. state renders one process instance as a
 * single line through the orderState unit. await polls that line, because timers and service tasks
 * move an instance forward on job threads after the unit returns.
 */
package com.cyderex.units.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.core.ProcessMessage;
import com.cyderex.units.bpm.model.Activity;
import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import example.Main;
import example.TestApp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The process units, jobs, signals, messages and notifications on the example's order and restock processes. */
public class ProcessUnitsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An SMTP server on the loopback address whose port is picked at run time; the notification
	 * test writes that port into app.properties of its copy.
	 */
	@Rule
	public GreenMailRule smtp = new GreenMailRule(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

	private TestApp app;

	/**
	 * Stops the manager after each test, so its scheduled jobs do not keep running into the next
	 * one; app stays null in any test that never started one.
	 */
	@After
	public void stop() {
		if (app != null) {
			app.mgr.stop();
		}
	}

	/** The example application, or a copy of it whose files are changed by replacing texts (file, old, new). */
	private TestApp start(String[][] changes) throws Exception {
		// With no changes the example directory is used in place; only tests that edit files pay
		// for a copy.
		File dir = new File("example/app");
		if (changes.length > 0) {
			dir = tmp.newFolder("app");
			FileUtils.copyDirectory(new File("example/app"), dir);
			for (int i = 0; i < changes.length; i++) {
				File file = new File(dir, changes[i][0]);
				String text = FileUtils.readFileToString(file, "UTF-8");
				assertTrue(changes[i][1], text.contains(changes[i][1]));
				FileUtils.writeStringToFile(file, text.replace(changes[i][1], changes[i][2]), "UTF-8");
			}
		}
		// Stored in the field before it is returned, so stop can reach the app even when the test
		// fails later.
		app = new TestApp(new RTXManager(dir.getPath()));
		return app;
	}

	private void login(String user) throws Exception {
		// Each example user logs in with its user name as password.
		app.run("login", "login.username=" + user, "login.password=" + user);
	}

	private String trace(String... step) throws Exception {
		// The chain's trace lists each unit run and where it led, for example "[saveTask:
		// forward.tasks, tasks: page]".
		return ((Main.Chain) app.run(step)).trace.toString();
	}

	private String state(int processInstanceOid) throws Exception {
		return state(app, processInstanceOid);
	}

	private void await(int processInstanceOid, String expected) throws Exception {
		await(app, processInstanceOid, expected);
	}

	/** A process instance as the example's page orderState shows it: "process status: activity status [user], ...". */
	static String state(TestApp app, Object processInstanceOid) throws Exception {
		Object[] rows = BeanHelper.asObjectArray(((BasicContentUnitBean) app.run("orderState/",
				"orderState.processInstanceOid=" + processInstanceOid)).getData());
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			Map row = (Map) rows[i];
			// The process name and process status come from the first row only; each row then adds
			// its activity and status, plus the user when one is set. An instance with no rows
			// gives the empty string.
			if (i == 0) {
				buf.append(row.get("process")).append(' ').append(row.get("processStatus")).append(':');
			}
			buf.append(i == 0 ? " " : ", ").append(row.get("activity")).append(' ').append(row.get("status"))
					.append(row.get("user") == null ? "" : " " + row.get("user"));
		}
		return buf.toString();
	}

	/** Waits (at most 10 s) until the process instance is in the state, as jobs move it on. */
	static void await(TestApp app, Object processInstanceOid, String expected) throws Exception {
		// Polls at most 100 times, 100 ms apart, and the last assertEquals reports the final state
		// when the expected one was never reached.
		for (int i = 0; i < 100 && !expected.equals(state(app, processInstanceOid)); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, state(app, processInstanceOid));
	}

	/**
	 * Logs in as a Sales user, starts an order with the given stock value and an amount of 3,
	 * completes the enter task, and returns both traces joined by a space.
	 */
	private String startAndCompleteEnter(String stock) throws Exception {
		login("sam");
		String started = trace("startOrder", "startOrder.stock=" + stock, "startOrder.amount=3");
		return started + " " + trace("completeTask");
	}

	@Test
	public void orderRunsFromStartThroughTheGatewayToTheEnd() throws Exception {
		start(new String[0][]);
		assertEquals("[startOrder: forward.enterOrder, enterOrder: page] [completeTask: forward.tasks, tasks: page]",
				startAndCompleteEnter("available"));
		// the task list names the tasks and their processes by the output transformers
		Map task = (Map) BeanHelper.asObjectArray(((BasicContentUnitBean) app.run("tasks/")).getData())[0];
		assertEquals("4 Ship order ready Order 1", task.get("oid") + " " + task.get("task") + " " + task.get("status") + " "
				+ task.get("process"));
		login("Anna");
		// A Store user resumes the ship task, whose activity instance oid is 4 after the four
		// steps before it.
		assertEquals("[resumeTask: forward.shipOrder, shipOrder: page]", trace("resumeTask", "resumeTask.activityInstanceOid=4"));
		assertEquals("{group=Store, page=Ship order, activity=Ship order, process=Order 1, previous=In stock?}",
				app.run("_bpm/names").toString());
		assertEquals("[completeTask: forward.welcome, welcome: no such unit]", trace("completeTask"));
		assertEquals("Order 1 completed: Order received completed sam, Enter order completed sam, In stock? completed, "
				+ "Ship order completed Anna, Order shipped completed", state(1));
	}

	@Test
	public void processNameInTheLanguageOfThePagesLocale() throws Exception {
		// Builds its own copy, because it adds a new file rather than replacing text in an
		// existing one.
		File dir = tmp.newFolder("app");
		FileUtils.copyDirectory(new File("example/app"), dir);
		// A space in a properties key has to be escaped with a backslash; the file is written in
		// ISO-8859-1, the encoding Properties.load reads.
		FileUtils.writeStringToFile(new File(dir, "messages_it.properties"), "Order\\ ${processId}=Ordine ${processId}\n", "ISO-8859-1");
		app = new TestApp(new RTXManager(dir.getPath()));
		login("sam");
		app.run("startOrder", "startOrder.stock=available", "startOrder.amount=3");
		Map page = new HashMap();
		page.put("orderState.processInstanceOid", "1");
		page.put("com.cyderex.struts.LOCALE", Locale.ITALIAN);
		// Executes the unit service directly with a page map, because the locale has to be passed
		// under the LOCALE key, which app.run does not set.
		Map row = (Map) BeanHelper.asObjectArray(((BasicContentUnitBean) ((RTXContentUnitService) app.mgr.getService("orderState"))
				.execute(page, app.session)).getData())[0];
		assertEquals("Ordine 1", String.valueOf(row.get("process")));
	}

	@Test
	public void missingStockWaitsForTheTimerOfNormalFlowJob() throws Exception {
		// The one-day wait becomes one second, so the timer job fires during the test.
		start(new String[][] { { "bpm/Order.xml", "day=\"1\"", "seconds=\"1\"" } });
		startAndCompleteEnter("missing");
		// Straight after enter completes, the instance is waiting at the timer; the await below
		// sees the job move it on to ship.
		assertEquals("Order 1 active: Order received completed sam, Enter order completed sam, In stock? completed, "
				+ "Wait a day active", state(1));
		await(1, "Order 1 active: Order received completed sam, Enter order completed sam, In stock? completed, "
				+ "Wait a day completed, Ship order ready");
	}

	@Test
	public void cancelledOrderLeavesNoTimerJob() throws Exception {
		// Two seconds leaves time to cancel the order before the timer fires.
		start(new String[][] { { "bpm/Order.xml", "day=\"1\"", "seconds=\"2\"" } });
		startAndCompleteEnter("missing");
		app.run("cancelOrder", "cancelOrder.processInstanceOids=1");
		try {
			((RTXJobManagerService) app.mgr.getService("_job.manager")).cancelRuntimeJob("wait_4", "BP_INTERMEDIATE_TIMERS_GROUP");
			fail("the cancelled order's timer is still scheduled");
		} catch (RTXException e) {
			assertEquals("No runtime job BP_INTERMEDIATE_TIMERS_GROUP.wait_4", e.getMessage());
		}
		// an order whose timer has fired is cancelled too
		startAndCompleteEnter("missing");
		await(2, "Order 2 active: Order received completed sam, Enter order completed sam, In stock? completed, "
				+ "Wait a day completed, Ship order ready");
		app.run("cancelOrder", "cancelOrder.processInstanceOids=2");
		assertTrue(state(2), state(2).startsWith("Order 2 cancelled:"));
	}

	@Test
	public void userOutsideTheLaneIsRefused() throws Exception {
		start(new String[0][]);
		// This user belongs to the Store lane, so the start unit of the Sales lane is not
		// accessible.
		login("Anna");
		try {
			app.run("startOrder");
			fail();
		} catch (RTXException e) {
			assertEquals("Unit startOrder is not accessible", e.getMessage());
		}
		startAndCompleteEnter("available");
		try {
			// The Sales user logged in by startAndCompleteEnter may not resume the Store task; the
			// permission error arrives as the cause of an RTXException.
			app.run("resumeTask", "resumeTask.activityInstanceOid=4");
			fail();
		} catch (RTXException e) {
			assertTrue(e.getCause() instanceof RTXPermissionException);
			assertTrue(e.getMessage(), e.getMessage().contains("is not offered to the user"));
		}
		assertTrue(state(1).endsWith("Ship order ready"));
	}

	@Test
	public void saveKeepsTheTaskAndLeaveOffersItAgain() throws Exception {
		start(new String[0][]);
		login("sam");
		app.run("startOrder");
		assertEquals("[saveTask: forward.tasks, tasks: page]", trace("saveTask"));
		assertEquals("Order 1 active: Order received completed sam, Enter order active sam", state(1));
		// the save went home: the task is named again
		app.run("leaveTask", "task.oid=2");
		assertEquals("Order 1 active: Order received completed sam, Enter order active", state(1));
	}

	@Test
	public void errorAbortsTheTask() throws Exception {
		start(new String[0][]);
		login("sam");
		app.run("startOrder");
		app.run("failTask");
		assertEquals("Order 1 active: Order received completed sam, Enter order aborted sam", state(1));
	}

	@Test
	public void rollbackMakesTheCompletedTaskReadyAgain() throws Exception {
		start(new String[0][]);
		startAndCompleteEnter("available");
		// Oid 2 is the enter task; after the rollback it is ready again and keeps its user.
		app.run("rollbackTask", "rollbackTask.activityInstanceOid=2");
		assertEquals("Order 1 active: Order received completed sam, Enter order ready sam", state(1));
	}

	@Test
	public void assignedTaskIsRefusedToAnother() throws Exception {
		start(new String[0][]);
		startAndCompleteEnter("available");
		// Assigns the ship task to the user with oid 5 in the group with oid 4; another Store user
		// then gets the ASSIGNED_ACTIVITY error as a result code instead of an exception.
		app.run("assignTask", "assignTask.activityInstanceOid=4", "assignTask.userOid=5", "assignTask.groupOid=4");
		login("Anna");
		ExtendedOperationUnitBean result = (ExtendedOperationUnitBean) ((Main.Chain) app.run("resumeTask",
				"resumeTask.activityInstanceOid=4")).result;
		assertEquals("error ASSIGNED_ACTIVITY", result.getResultCode() + " " + ((Map) result.get("errorInfo")).get("errorType"));
		assertTrue(state(1).endsWith("Ship order ready Bruno"));
	}

	@Test
	public void cancelAndDeleteProcessInstancesAndProcesses() throws Exception {
		start(new String[0][]);
		login("sam");
		app.run("startOrder");
		app.run("cancelOrder", "cancelOrder.processInstanceOids=1");
		assertEquals("Order 1 cancelled: Order received cancelled sam, Enter order cancelled sam", state(1));
		// Once the instance is deleted the state page returns no rows, so state gives the empty
		// string.
		app.run("deleteOrders", "deleteOrders.processInstanceOids=1");
		assertEquals("", state(1));
		login("Anna");
		app.run("announceStock");
		// Deletes by process oid rather than instance oid; after that, instance 2 shows no rows
		// either.
		app.run("deleteOrders", "deleteOrders.processOids=3");
		assertEquals("", state(2));
	}

	@Test
	public void timerStartEventStartsARestockWhoseServiceTaskRunsInAJob() throws Exception {
		// A startup schedule replaces the 12-hour delay, so the timer start event starts a restock
		// when the manager starts.
		start(new String[][] { { "bpm/Restock.xml", "schedulePolicy=\"delay\" hours=\"12\"", "schedulePolicy=\"startup\"" } });
		await(1, "Restock 1 active: Daily stock check completed, Order goods completed, Goods arrived active");
	}

	@Test
	public void signalOfTheDeliveryReachesTheWaitingRestock() throws Exception {
		start(new String[0][]);
		login("Anna");
		app.run("requestRestock");
		await(1, "Restock 1 active: Restock requested completed Anna, Order goods completed, Goods arrived active");
		app.run("announceStock");
		await(1, "Restock 1 completed: Restock requested completed Anna, Order goods completed, Goods arrived completed, "
				+ "Restocked completed");
	}

	@Test
	public void messageReachesTheWaitingRestock() throws Exception {
		// Two replacements turn the catching signal into a catching message, one for the opening
		// tag and one for the closing tag.
		start(new String[][] { { "bpm/Restock.xml", "IntermediateCatchingSignal id=\"arrived\"", "IntermediateCatchingMessage id=\"arrived\"" },
				{ "bpm/Restock.xml", "</IntermediateCatchingSignal>", "</IntermediateCatchingMessage>" } });
		login("Anna");
		app.run("requestRestock");
		await(1, "Restock 1 active: Restock requested completed Anna, Order goods completed, Goods arrived active");
		BPManager bpm = BPManager.get(app.mgr);
		// Builds a message for the arrived activity and hands it straight to a process controller,
		// with new local and service session contexts.
		bpm.createProcessController(bpm).handleProcessMessage(ProcessMessage.createNew((Activity) bpm.getBPModel()
				.getBPMNode("restock.a.arrived")), Contexts.newLocalContext(), Contexts.newServiceSessionContext());
		// No await is needed here: the instance is already completed when handleProcessMessage
		// returns.
		assertTrue(state(1).startsWith("Restock 1 completed:"));
	}

	@Test
	public void diagramUnitDrawsAnInstanceIntoAFileWithItsActivities() throws Exception {
		start(new String[0][]);
		startAndCompleteEnter("available");
		ExtendedOperationUnitBean diagram = (ExtendedOperationUnitBean) app.run("orderDiagram/", "orderDiagram.processInstanceOid=1");
		// The unit returns only the file name, which is resolved against java.io.tmpdir; the
		// finally below deletes the file even when the check fails.
		File file = new File(System.getProperty("java.io.tmpdir"), (String) diagram.get("diagramFile"));
		try {
			BufferedImage image = ImageIO.read(file);
			assertEquals(diagram.get("width") + "x" + diagram.get("height") + " Order 1", image.getWidth() + "x"
					+ image.getHeight() + " " + diagram.get("processName"));
		} finally {
			file.delete();
		}
		StringBuffer rows = new StringBuffer();
		Object[] data = BeanHelper.asObjectArray(diagram.get("data"));
		for (int i = 0; i < data.length; i++) {
			Map row = (Map) data[i];
			// " in 1" is added only when the row carries a process instance; activities that have
			// not been reached yet show a null status and user.
			rows.append(row.get("uuid")).append(' ').append(row.get("status")).append(' ').append(row.get("userName"))
					.append(row.get("processInstance") == null ? "" : " in 1").append(i + 1 < data.length ? ", " : "");
		}
		assertEquals("order.a.start completed sam in 1, order.a.enter completed sam in 1, order.a.check completed null in 1, "
				+ "order.a.wait null null in 1, order.a.ship ready null in 1, order.a.end null null in 1", rows.toString());
	}

	@Test
	public void notificationMailReachesTheStoreUsers() throws Exception {
		// Points the application's SMTP port at the test server's run-time port.
		start(new String[][] { { "app.properties", "smtp.shop.port=2525", "smtp.shop.port=" + smtp.getSmtp().getPort() } });
		startAndCompleteEnter("available");
		MimeMessage[] mails = smtp.getReceivedMessages();
		// One mail is expected for each of the two Store users.
		assertEquals(2, mails.length);
		assertEquals("New queued activity: Ship order in process Order 1", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]), GreenMailUtil.getBody(mails[0]).contains(
				"the activity \"Ship order\" (Ship order) of the process \"Order 1\" (Order) is waiting"));
		// The recipients are sorted through a TreeSet, because the two mails arrive in no fixed
		// order.
		assertEquals("[Anna@store.com, Bruno@store.com]", new java.util.TreeSet(java.util.Arrays.asList(new String[] {
				mails[0].getAllRecipients()[0].toString(), mails[1].getAllRecipients()[0].toString() })).toString());
	}
}
