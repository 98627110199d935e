/*
 * Tests the process engine the manager starts over the example application: writing and
 * re-verifying its metadata, the model it builds for each kind of activity, the cron derived for a
 * delay timer, detection of changed process files, the SQL script written for view entities, and
 * the two lock handlers. Tests that need altered files work on a copy of the example application
 * in a temporary folder, made by copy, and then build a manager over that copy. The count helper
 * opens its own Hibernate session for each call and counts the rows of an entity through the class
 * name the model maps it to.
 */
package com.cyderex.units.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.lock.DBLockHandler;
import com.cyderex.units.bpm.lock.ILockHandler;
import com.cyderex.units.bpm.lock.MemoryLockHandler;
import com.cyderex.units.bpm.metadata.MetadataStatus;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Process;

import example.TestApp;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The process engine started by the manager over the example application, and copies of it. */
public class BPManagerTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards; because copy always asks it
	 * for the folder "app", copy can be called only once per test, since newFolder throws when the
	 * folder already exists.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call returns a new local context, so every stop, verify and update call below gets its
	 * own context map and none is shared between calls.
	 */
	private static Map ctx() {
		return ContextFactory.createNewLocalContext();
	}

	/**
	 * Resolves the entity id to its mapped class name, runs an HQL count(*) over that class and
	 * closes the session in finally, even when the query throws.
	 */
	private static long count(BPManager bpm, String entityId) {
		Session session = bpm.getHibernateService().openSession();
		try {
			String name = bpm.getManager().getModelService().getEntityClassName(entityId);
			// The result is read through Number rather than a fixed type, so longValue works
			// whatever numeric type the count query returns.
			return ((Number) session.createQuery("select count(*) from " + name).uniqueResult()).longValue();
		} finally {
			session.close();
		}
	}

	/** A copy of the example application whose files are changed by replacing texts (file, old, new). */
	private RTXManager copy(String[][] changes) throws Exception {
		File dir = tmp.newFolder("app");
		FileUtils.copyDirectory(new File("example/app"), dir);
		for (int i = 0; i < changes.length; i++) {
			File file = new File(dir, changes[i][0]);
			String text = FileUtils.readFileToString(file, "UTF-8");
			// Uses the old text as the failure message, so a replacement whose text is no longer
			// in the file stops the test here instead of letting it run against the unchanged
			// file.
			assertTrue(changes[i][1], text.contains(changes[i][1]));
			// String.replace changes every occurrence of the old text in the file, not just the
			// first one.
			FileUtils.writeStringToFile(file, text.replace(changes[i][1], changes[i][2]), "UTF-8");
		}
		// The manager reads the copy, so edits made by one test never reach example/app or any
		// other test.
		return new RTXManager(dir.getPath());
	}

	@Test
	public void startWritesMetadataOnceAndFindsItUpToDate() throws Exception {
		TestApp app = TestApp.example();
		BPManager bpm = BPManager.get(app.mgr);
		assertTrue(bpm.isRunning());
		// The text returned by the _bpm service lists the metadata status, the sequence flows, the
		// groups and the users that the assertions below look for.
		String shown = (String) app.run("_bpm");
		assertTrue(shown, shown.contains("metadata: Order[id:orders][uuid:order.p.order][version:2024-05-01][oid:1]: updated"));
		assertTrue(shown, shown.contains("SequenceFlow: /f.enter, /f.check, available/f.available, missing/f.missing, /f.retry, /f.end"));
		assertTrue(shown, shown.contains("Group: Customers, Administrators, Sales, Store, Administrator"));
		assertTrue(shown, shown.contains("User: admin, alice, sam, Anna, Bruno, Admin"));
		// The counts are captured before the restart so that the second start can be shown to add
		// no rows.
		long[] counts = { count(bpm, "ActivityType"), count(bpm, "Group"), count(bpm, "Module"), count(bpm, "User") };
		assertEquals(13, counts[0]);
		// a second start on the same database writes nothing new and finds the metadata up to date
		bpm.stop(ctx());
		assertFalse(bpm.isRunning());
		bpm.start();
		assertTrue(bpm.isRunning());
		assertTrue(bpm.verifyMetadata(ctx()).isUpdated());
		// Comparing the two arrays through Arrays.toString puts all four counts into the failure
		// message, not just the first one that differs.
		assertEquals(Arrays.toString(counts), Arrays.toString(new long[] { count(bpm, "ActivityType"),
				count(bpm, "Group"), count(bpm, "Module"), count(bpm, "User") }));
	}

	@Test
	public void modelOfEachActivityKind() throws Exception {
		Process process = BPManager.get(TestApp.example().mgr).getBPModel().getProcess("order.p.order");
		Activity start = (Activity) process.getStartEvents().get(0);
		// Type and execution are joined with a slash, so a single assertion checks both values.
		assertEquals("startevent/user", start.getType() + "/" + start.getExecution());
		Activity enter = (Activity) process.getNodeById("enter");
		assertEquals("task/user Sales [stock, amount]", enter.getType() + "/" + enter.getExecution() + " "
				+ enter.getLane().getName() + " " + Arrays.toString(new Object[] { ((com.cyderex.units.bpm.model.Parameter) enter
						.getOutputs().get(0)).getName(), ((com.cyderex.units.bpm.model.Parameter) enter.getOutputs().get(1)).getName() }));
		Activity check = (Activity) process.getNodeById("check");
		assertTrue(check.isLiteralGateway());
		// Connectors are looked up by their source and target activity ids; the gateway check has
		// one connector to ship and one to wait.
		FlowConnector available = process.getFlowConnector("check", "ship");
		FlowConnector missing = process.getFlowConnector("check", "wait");
		// The available flow carries a condition and is not the default, while the missing flow is
		// the default.
		assertEquals("available false", available.getCondition() + " " + available.isDefault());
		assertEquals("missing true", missing.getCondition() + " " + missing.isDefault());
		Activity wait = (Activity) process.getNodeById("wait");
		assertEquals("catchtimer/service", wait.getType() + "/" + wait.getExecution());
		Timestamp ts = Timestamp.valueOf("2024-05-01 10:00:00");
		// The trigger computes its catch time from the given timestamp; the expected value lies
		// one day after ts.
		assertEquals(Timestamp.valueOf("2024-05-02 10:00:00"), ((com.cyderex.units.bpm.model.Trigger) wait.getTriggers().get(0))
				.getCatchTimestamp(ts));
		Activity ship = (Activity) process.getNodeById("ship");
		// the incoming connectors are a set, so the previous activities come in no fixed order
		assertEquals("task Store [check, wait]", ship.getType() + " " + ship.getLane().getName() + " " + new TreeSet(Arrays.asList(
				new Object[] { ((Activity) ship.getPreviousActivities().get(0)).getId(), ((Activity) ship.getPreviousActivities().get(1)).getId() })));
		Activity end = (Activity) process.getNodeById("end");
		// The end event runs as a service and has no outgoing activity.
		assertTrue(end.isEndEvent() && end.isServiceExecution() && end.getNextActivities().isEmpty());
		// The process has two lanes, and the second one is not a service lane.
		assertTrue(process.getLanes().size() == 2 && !((com.cyderex.units.bpm.model.Lane) process.getLanes().get(1)).isService());
	}

	/** The cron of a time 90 minutes after now: daily, or on the next day's weekday when it passes midnight. */
	private static String cronIn90Minutes(Calendar now) {
		// Cloning keeps the caller's Calendar unchanged when 90 minutes are added. The cron fields
		// are second, minute, hour, day of month, month and day of week. Example: 10:15 gives
		// 11:45 on the same day of the year, so the result is "0 45 11 * * ?". Example: 23:00
		// gives 00:30 on the next day, so the result is "0 30 0 ? * N", where N is Calendar's
		// DAY_OF_WEEK, counted with Sunday as 1.
		Calendar at = (Calendar) now.clone();
		at.add(Calendar.MINUTE, 90);
		return "0 " + at.get(Calendar.MINUTE) + " " + at.get(Calendar.HOUR_OF_DAY) + " "
				+ (at.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "* * ?" : "? * " + at.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void delayTimerCarriesItsMinutesIntoTheHour() throws Exception {
		// Turns the 12-hour delay of the restock timer into 0 hours and 90 minutes, so the minutes
		// spill over into the hour of the derived cron.
		RTXManager mgr = copy(new String[][] { { "bpm/Restock.xml", "hours=\"12\"", "hours=\"0\" minutes=\"90\"" } });
		// The cron is computed at some moment while the manager starts, so the start is bracketed
		// by two readings of the clock; if a minute boundary passes during startup, the cron still
		// matches one of the two.
		Calendar before = Calendar.getInstance();
		BPManager bpm = BPManager.get(mgr);
		Calendar after = Calendar.getInstance();
		String cron = ((com.cyderex.units.bpm.model.Trigger) ((Activity) bpm.getBPModel().getProcess("restock.p.restock")
				.getNodeById("daily")).getTriggers().get(0)).getCronExpression();
		assertTrue(cron, cron.equals(cronIn90Minutes(before)) || cron.equals(cronIn90Minutes(after)));
	}

	@Test
	public void changedProcessFileIsDetected() throws Exception {
		RTXManager mgr = copy(new String[0][]);
		// Edits the copied Order.xml after the manager exists, renaming an activity and deleting
		// the amount parameter; the service created next reads the edited file.
		FileUtils.writeStringToFile(new File(mgr.getApplicationDirectory(), "bpm/Order.xml"), FileUtils.readFileToString(
				new File(mgr.getApplicationDirectory(), "bpm/Order.xml"), "UTF-8").replace("Ship order", "Ship goods").replace(
				"<Parameter id=\"amount\" uuid=\"par.amount\" name=\"amount\" type=\"integer\"/>", ""), "UTF-8");
		// createServiceFromDescr builds a new manager from the _bpm descriptor, so the edited
		// process file is read again.
		MetadataStatus status = ((BPManager) mgr.createServiceFromDescr("_bpm")).verifyMetadata(ctx());
		// The stored version is unchanged, so the status still counts as updated while it lists
		// the differences it found.
		assertTrue(status.toString(), status.isUpdated());
		assertTrue(status.toString(), status.toString().contains("renamed activity Ship goods"));
		assertTrue(status.toString(), status.toString().contains("removed parameter amount"));
		// with its new version it is outdated
		((Element) mgr.getDescriptor("_bpm").selectSingleNode("Model/BPM")).addAttribute("date", "2024-06-01");
		status = ((BPManager) mgr.createServiceFromDescr("_bpm")).verifyMetadata(ctx());
		assertFalse(status.isUpdated());
		assertTrue(status.toString(), status.toString().contains("[version:2024-06-01][oid:1]: outdated"));
	}

	@Test
	public void updateMetadataWritesTheSQLOfViews() throws Exception {
		// Makes Module a view entity, turns off the database update on startup, drops the restock
		// process from the descriptor, and removes the administration view and the sales element
		// from the mapping.
		RTXManager mgr = copy(new String[][] {
				{ "model.xml", "<Entity id=\"Module\" class=\"example.model.Module\"", "<Entity id=\"Module\" view=\"true\" class=\"example.model.Module\"" },
				{ "descr/_bpm.xml", "<UpdateDatabaseOnStartup>true", "<UpdateDatabaseOnStartup>false" },
				{ "descr/_bpm.xml", "<BPM resource=\"Restock.xml\" date=\"2024-05-01\"/>", "" },
				{ "bpm/example.mapping.xml", "<AdministrationView id=\"bpmAdmin\">Process administration</AdministrationView>", "" },
				{ "bpm/example.mapping.xml", "<Element id=\"sales\" siteView=\"salesView\"/>", "" } });
		BPManager bpm = BPManager.get(mgr);
		// With the update on startup turned off, the manager does not start.
		assertFalse(bpm.isRunning());
		assertTrue(bpm.verifyMetadata(ctx()).toString().endsWith(": new\n  group Sales (to create)\n  group Store (to create)"));
		// Only the order process is passed, so the script covers that process alone.
		RTXBLOBData script = bpm.updateMetadata(new String[] { "order.p.order" }, false, 0, ctx());
		String sql = IOUtils.toString(script.openFileInputStream(), "UTF-8");
		assertTrue(sql, sql.contains("INSERT INTO APP_MODULE (OID,MODULE_ID,MODULE_NAME,MODULE_DOMAIN_NAME) VALUES (3,'enterOrder','Enter order','example');"));
		assertTrue(sql, sql.contains("INSERT INTO APP_MODULE (OID,MODULE_ID,MODULE_NAME,MODULE_DOMAIN_NAME) VALUES (4,'shipOrder','Ship order','example');"));
		assertTrue(sql, sql.contains("INSERT INTO APP_GROUP_MODULE (GROUP_OID,MODULE_OID ) VALUES (3,3);"));
		// The script inserts Module rows with oids 3 and 4, yet the table still holds 2 rows: rows
		// of a view entity go into the script and are not written to the table.
		assertEquals(2, count(bpm, "Module"));
		// After the update the metadata counts as up to date, even though the view rows exist only
		// in the script.
		assertTrue(bpm.verifyMetadata(ctx()).isUpdated());
	}

	@Test
	public void locksAreTakenOnceAtATime() throws Exception {
		// The example application is not clustered, so its handler keeps locks in memory.
		ILockHandler memory = BPManager.get(TestApp.example().mgr).getLockHandler();
		assertTrue(memory instanceof MemoryLockHandler);
		takeTwice(memory);
		// Inserts a Clustered element in front of UpdateDatabaseOnStartup; with it the manager
		// uses the database lock handler.
		BPManager clustered = BPManager.get(copy(new String[][] { { "descr/_bpm.xml", "<UpdateDatabaseOnStartup>",
				"<Clustered>true</Clustered><UpdateDatabaseOnStartup>" } }));
		assertTrue(clustered.getLockHandler() instanceof DBLockHandler);
		takeTwice(clustered.getLockHandler());
		// Every lock taken by takeTwice has been released, so no rows are left in the Lock table.
		assertEquals(0, count(clustered, "Lock"));
	}

	/** The owner takes the lock again at once; another thread gets it only once it is released. */
	private void takeTwice(final ILockHandler locks) throws Exception {
		// The owner obtains the lock, and obtains it again at once even when the second argument
		// is false; a single release below then frees it for the other thread.
		assertTrue(locks.obtainLock("PROCESS_1", true));
		assertTrue(locks.obtainLock("PROCESS_1", false));
		// A one-element array lets the anonymous thread report back through a final variable:
		// either "taken" or the text of any exception it got.
		final String[] taken = new String[1];
		Thread other = new Thread() {
			public void run() {
				try {
					locks.obtainLock("PROCESS_1", true);
					taken[0] = "taken";
					locks.releaseLock("PROCESS_1");
				} catch (Exception e) {
					taken[0] = e.toString();
				}
			}
		};
		other.start();
		// Half a second is long enough to show that the other thread is blocked: taken is still
		// null.
		other.join(500);
		assertNull(taken[0]);
		locks.releaseLock("PROCESS_1");
		// After the owner's release, the other thread may take up to five seconds to obtain and
		// release the lock before the check.
		other.join(5000);
		assertEquals("taken", taken[0]);
	}
}
