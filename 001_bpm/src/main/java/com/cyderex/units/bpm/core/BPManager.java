/*
 * Runs the business-process service: the constructor reads the process model from the service
 * descriptor and from one BPM mapping resource per web model, picks an in-memory or database lock
 * handler, and loads named HQL queries from the descriptor. start optionally synchronizes process
 * metadata, verifies it, and only when verification reports an update calls update, which clears
 * stale event markers and locks and reschedules timer jobs. stop cancels those jobs and disposes
 * the lock handler. The many query methods look up descriptor HQL through getQuery, convert ids
 * with BPHelper.getTypedValue and bind parameters, leaving execution to the caller.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXAutoLoadService;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.handlers.Scheduler;
import com.cyderex.units.bpm.lock.DBLockHandler;
import com.cyderex.units.bpm.lock.ILockHandler;
import com.cyderex.units.bpm.lock.MemoryLockHandler;
import com.cyderex.units.bpm.metadata.MetadataStatus;
import com.cyderex.units.bpm.metadata.MetadataUpdater;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BPModel;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.model.WSModel;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Query;
import org.hibernate.Session;

public class BPManager extends AbstractService implements RTXAutoLoadService {

	/**
	 * Shared by all instances; wraps the commons-logging log so the BPM Logger type can be used
	 * everywhere in this class.
	 */
	private static final Logger logger = new Logger(
			LogFactory.getLog(BPManager.class));

	/**
	 * Key under which the manager registers this service; both static get methods look it up with
	 * it.
	 */
	public static final String RTX_KEY = "_bpm";
	/**
	 * Both flags are read once from the runtime configuration in the constructor and only exposed
	 * through getters afterwards.
	 */
	private boolean minimizeStatusTimestamps,forwardUserToParallelBranch;

	private BPModel bpModel;
	/**
	 * Maps a descriptor query element name, such as "Process", to its HQL text; filled once in the
	 * constructor and read by getQuery.
	 */
	private Map queries = new HashMap();
	/**
	 * Filled from the mapping resources; each id is prefixed with the web model id and a dot
	 * unless that id is blank.
	 */
	private String defaultControlViewId, defaultControlViewName,
			administrationViewId, administrationViewName;
	private BPHelper bpHelper;
	private HibernateService hbService;
	private ModelService ms;
	private Scheduler scheduler;
	private ILockHandler lockHandler;
	private SMTPServer smtpServer;
	/**
	 * Comes from the descriptor attribute prototype; only the exact string "true" turns it on, and
	 * it is passed to the BPModel before initialize.
	 */
	private boolean prototype = false;
	private boolean updateDatabaseOnStartup = false;
	/**
	 * Set only when the descriptor asks for clustering; update then deletes every Lock row before
	 * rescheduling.
	 */
	private boolean clusteredDeploy = false;
	private WSModel wsModel;
	/**
	 * Set to false by stop and by start when verification reports no update; update sets it to
	 * true in its finally block, so it reads true after any update attempt whether it committed or
	 * rolled back.
	 */
	private boolean running = false;
	private boolean serverMode;
	/**
	 * Stays null until setEmulator is called; nothing in this class creates one.
	 */
	private Emulator emulator;
	private UserNotifier userNotifier;

	/**
	 * Constructor of the service
	 * 
	 * @param id
	 *            the service identifier
	 * @param rtx
	 *            the service manager
	 * @param descr
	 *            the service configuration descriptor
	 * @throws RTXException
	 *             if an error occurs during initialization
	 */
	public BPManager(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		// Both settings come from the runtime configuration, while serverMode below comes from a
		// project property of the model service, where only the exact text "true" enables it.
		this.minimizeStatusTimestamps = rtx.getConfiguration().getBooleanProperty("bpm.minimizeStatusTimestamps");
		this.forwardUserToParallelBranch = rtx.getConfiguration().getBooleanProperty("bpm.forwardUserToParallelBranch");
		this.serverMode = "true".equals(rtx.getModelService().getProjectProperty("bpm.serverMode"));
		bpHelper = new BPHelper(this);
		ms = rtx.getModelService();
		// Like UpdateDatabaseOnStartup below, anything other than the exact string "true",
		// including a missing value, leaves the flag false.
		prototype = "true".equals(descr.valueOf("@prototype"));
		updateDatabaseOnStartup = "true"
				.equals(DescriptorHelper.getChildValue(descr,
						"UpdateDatabaseOnStartup", false, this));
		// The Process entity is required because its database id selects the Hibernate service
		// below; without it the manager cannot open any transaction, so construction fails early.
		if (!ms.getEntityIds().contains("Process")) {
			throw new RTXException(
					"Missing required BPM entity 'Process', verifies if the project is BPM based");
		}
		hbService = HibernateService.get(ms.getDatabaseId("Process"), this);
		scheduler = new Scheduler(this);

		// init processMap
		MultiValueMap bpmMap = new MultiValueMap();
		for (Iterator it = getManager().getApplication().getModelIds()
				.iterator(); it.hasNext();) {
			String modelId = (String) it.next();

			InputStream input = null;
			try {
				// For a blank model id the path is "bpm/mapping.xml"; for a model id "orders" it
				// becomes "bpm/orders.mapping.xml". A missing resource makes getResourceStream
				// return null and the model is skipped.
				String path = "bpm/";
				if (!StringUtils.isBlank(modelId)) {
					path = path + modelId + '.';
				}
				path = path + "mapping.xml";
				input = rtx.getResourceStream(path);
				if (input != null) {
					SAXReader reader = new SAXReader();
					Document doc = reader.read(input);

					for (Iterator it2 = doc.getRootElement().selectNodes("BPM")
							.iterator(); it2.hasNext();) {
						Element bpm = (Element) it2.next();
						// Tags each BPM element with the web model it came from before handing it
						// to the BPModel, since the map key alone does not say which model it
						// belongs to.
						bpm.addAttribute("webModelId", modelId);
						bpmMap.put(bpm.valueOf("@uuid"), bpm);
					}

					Element defControlView = DescriptorHelper.getChild(
							doc.getRootElement(), "DefaultControlView", false,
							this);
					// When several mappings declare a default control view, each overwrites the
					// last, so the value from the model read last is kept; the administration view
					// below follows the same rule.
					if (defControlView != null) {
						if (!StringUtils.isBlank(modelId)) {
							// For model "orders" and view id "main" this yields "orders.main".
							defaultControlViewId = new StringBuffer(modelId)
									.append('.')
									.append(defControlView.valueOf("@id"))
									.toString();
						} else {
							defaultControlViewId = defControlView
									.valueOf("@id");
						}
						defaultControlViewName = defControlView.getText();
					}
					Element adminView = DescriptorHelper
							.getChild(doc.getRootElement(),
									"AdministrationView", false, this);
					if (adminView != null) {
						if (!StringUtils.isBlank(modelId)) {
							administrationViewId = new StringBuffer(modelId)
									.append('.').append(adminView.valueOf("@id"))
									.toString();
						} else {
							administrationViewId = adminView.valueOf("@id");
						}
						administrationViewName = adminView.getText();
					}

				}
			} catch (Exception e) {
				// Any parse or read failure aborts construction, and the message names the web
				// model whose mapping failed.
				throw new RTXException(new StringBuffer(
						"Unable to read BPM mapping for web model '")
						.append(modelId).append("'").toString(), e);
			} finally {
				// Closes the resource stream on every path, including the null stream of a missing
				// mapping.
				IOUtils.closeQuietly(input);
			}

		}

		// creation of the model
		this.bpModel = new BPModel(descr, bpmMap, this);
		bpModel.setPrototype(prototype);
		bpModel.initialize();

		// Each child of Queries becomes one entry keyed by its element name; a later element with
		// the same name replaces the earlier one.
		List queryList = descr.selectNodes("Queries/*");
		for (Iterator it = queryList.iterator(); it.hasNext();) {
			Element query = (Element) it.next();
			queries.put(query.getName(), query.getText());
		}

		String clustered = DescriptorHelper.getChildValue(descr, "Clustered",
				false, this);
		// Clustered mode needs the Lock entity because DBLockHandler keeps its locks as database
		// rows; otherwise locks are kept in this JVM's memory only.
		if ("true".equals(clustered)) {
			if (!ms.getEntityIds().contains("Lock")) {
				throw new RTXException(
						"Missing Lock entity: in order to use the distributed lock mechanism the lock entity must be added to the domain model.");
			}
			this.lockHandler = new DBLockHandler(this.bpHelper, rtx);

			clusteredDeploy = true;
		} else {
			this.lockHandler = new MemoryLockHandler();
		}

		String smtpServerId = DescriptorHelper.getChildValue(descr,
				"SMTPServer", false, this);
		// The SMTP server is optional; when the descriptor names none, getSMTPServer returns null.
		if (!StringUtils.isBlank(smtpServerId)) {
			this.smtpServer = new SMTPServer(smtpServerId, null, this);
		}

		// initialize the WSModel
		this.wsModel = new WSModel(descr, this);

		this.userNotifier = new UserNotifier(this);
	}

	@Override
	public void start() throws RTXException {
		logger.debug("Starting BP manager...");
		// The service id is pushed onto the thread-local context for the whole start sequence and
		// popped in finally, even when startup fails.
		Map ctx = Contexts.newLocalContext();
		try {
			ThreadLocalContext.pushService(getId());

			// On request, every process UUID known to the model is synchronized before
			// verification, with user creation enabled.
			if (updateDatabaseOnStartup) {
				String[] uuids = (String[]) bpModel.getProcessUUIDs().toArray(
						ArrayUtils.EMPTY_STRING_ARRAY);
				updateMetadata(uuids, true, 2, ctx);
			}

			MetadataStatus status = verifyMetadata(ctx);
			// Jobs are rescheduled only when verification returns a non-null status that reports
			// an update; otherwise the manager stays marked as not running.
			if (status != null && status.isUpdated()) {
				update(ContextFactory.createNewLocalContext());
			} else {
				running = false;
			}
			logger.debug("BP manager started!!!");
		} catch (Throwable e) {
			// Any failure, including errors and not only exceptions, is wrapped so the runtime
			// sees a single service-start failure.
			throw new RTXException("Unable to start the BPM manager service", e);
		}
		finally{
			ThreadLocalContext.popService();
		}
	}

	/**
	 * Runs in one transaction: loads the managed process OIDs, cancels existing timer jobs, drops
	 * locks when clustered, converts pending activity event ids into context values, then
	 * schedules start and normal-flow jobs. Any failure rolls back, disposes the session and
	 * rethrows; running is set to true in every case.
	 */
	public void update(Map ctx) throws RTXException {
		TXSession ts = null;
		try {
			ts = TXSession.createNew(hbService, ctx);
			Session session = ts.session;

			Object[] managedProcessOids = getManagedProcessOIDs(session);
			// A failure to cancel existing jobs is only logged, so the cleanup and rescheduling
			// below still run.
			try {
				scheduler.cancelStartProcessJobs();
				scheduler.cancelNormalFlowJobs();
			} catch (Exception e) {
				logger.error("Unable to unschedule quartz triggers", e);
			}

			// Deletes every lock row, not just this node's, inside the same transaction as the
			// rescheduling.
			if (clusteredDeploy) {
				logger.debug("Removing all locks entries");
				session.createQuery(
						new StringBuffer("delete from ").append(
								bpHelper.getEntityClassName("Lock")).toString())
						.executeUpdate();
			}

			String attrId = "activityInstanceEventId";
			// Event handling runs only when the domain model defines the activityInstanceEventId
			// attribute; the query picks instances of managed processes whose event id is set.
			if (ms.isAttribute(attrId)) {
				StringBuffer buf = new StringBuffer("from ");
				buf.append(bpHelper.getEntityClassName("ActivityInstance"));
				buf.append(" ai where ai.");
				buf.append(ms.getAttributeFieldName(attrId));
				buf.append(" is not null and ai.");
				buf.append(bpHelper.getRoleFieldName("activityInstance2ProcessInstance")
						+ ".");
				buf.append(bpHelper.getRoleFieldName("processInstance2Process")
						+ ".");
				buf.append(bpHelper.getAttributeFieldName("processOid")
						+ " in(:processOids)");
				Query query = session.createQuery(buf.toString());
				query.setParameterList("processOids", managedProcessOids);
				List activityInstances = query.list();
				for (Iterator it = activityInstances.iterator(); it.hasNext();) {
					Object activityInstance = it.next();
					String eventId = BeanHelper.asString(bpHelper
							.getAttributeValue(activityInstance, attrId));
					if (!StringUtils.isBlank(eventId)) {
						ActivityInstanceContext aiContext = new ActivityInstanceContext(
								activityInstance, this);
						// The short id is the text after the last '#': for "p#strev1" it is
						// "strev1", stored whole as SE; for "p#bev2" the short id "bev2" is
						// appended to the BES list unless it is already there.
						String shortId = StringUtils.substringAfterLast(
								eventId, "#");
						if (shortId.startsWith("strev")) {
							aiContext.set("SE", eventId).store();
						} else {
							List boundaryEvents = aiContext
									.getListValue("BES");
							if (!boundaryEvents.contains(shortId)) {
								boundaryEvents.add(shortId);
								aiContext.set("BES", boundaryEvents).store();
							}
						}
						// Clearing the attribute and flushing per instance stops the same event id
						// from being converted again on the next update.
						bpHelper.setAttributeValue(activityInstance, attrId,
								null);
						session.save(activityInstance);
						session.flush();
					}
				}
			}

			logger.debug("Scheduling start timers triggers");
			List startTriggers = scheduler.getAllStartTriggers();
			// Each start trigger is scheduled on its own; a failure is logged with its activity
			// and the loop continues with the rest.
			for (Iterator it = startTriggers.iterator(); it.hasNext();) {
				Activity activity = (Activity) it.next();
				try {
					scheduler.scheduleStartProcessJob(activity, session);
				} catch (Exception e) {
					logger.error(new StringBuffer(
							"Unable to schedule quartz triggers for the activity '")
							.append(activity).append("'").toString(), e);
				}
			}

			logger.debug("Scheduling event timers triggers");

			// Selects activity instances whose status is ready or active and whose process is
			// among the managed ones, so only live work gets normal-flow jobs.
			StringBuffer buf = new StringBuffer(new StringBuffer("from ")
					.append(bpHelper.getEntityClassName("ActivityInstance"))
					.toString());
			buf.append(new StringBuffer(" ai where ai.").append(
					bpHelper.getAttributeFieldName("activityInstanceStatus"))
					.append(" in(:status)").toString());
			buf.append(new StringBuffer(" and ai.").append(
					bpHelper.getRoleFieldName("activityInstance2ProcessInstance"))
					.append(".").toString());
			buf.append(new StringBuffer(bpHelper.getRoleFieldName("processInstance2Process"))
					.append(".").toString());
			buf.append(new StringBuffer(bpHelper.getAttributeFieldName("processOid"))
					.append(" in(:processOids)").toString());
			Query query = session.createQuery(buf.toString());
			query.setParameterList("status", new String[] { "ready", "active" });
			query.setParameterList("processOids", managedProcessOids);
			List activityInstances = query.list();
			scheduler.scheduleNormalFlowJobs(activityInstances);
			

			// Commits only after all scheduling calls have been made; the catch below rolls back
			// the database work.
			ts.commit(ctx);
		} catch (Exception e) {
			logger.error("Unable to update the BPM service", e);
			if (ts != null) {
				ts.rollback(ctx);
			}
			throw new RTXException("Unable to update the BPM service", e);
		} finally {
			if (ts != null) {
				ts.dispose(ctx);
			}
			running = true;
		}
	}

	public UserNotifier getUserNotifier() {
		return this.userNotifier;
	}

	public IProcessController createProcessController(RTXService rtx)
			throws RTXException {
		return ProcessController.createNew(rtx);
	}

	/**
	 * Synchronizes the given process UUIDs under the UPDATE_METADATA lock in one transaction and
	 * returns the updater's result; on failure it rolls back and rethrows. The lock is released in
	 * finally on every path.
	 */
	public RTXBLOBData updateMetadata(String[] uuids, boolean createUsers,
			int laneUsers, Map ctx) throws RTXException {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Updating processes: ").append(
					ArrayUtils.toString(uuids)).toString());
		}
		RTXBLOBData result = null;
		TXSession ts = null;
		try {
			lockHandler.obtainLock("UPDATE_METADATA", true);
			ts = TXSession.createNew(hbService, ctx);
			result = (new MetadataUpdater(ts.session, createUsers, laneUsers,
					ctx, this)).synchronizeMetadata(uuids);
			ts.commit(ctx);
		} catch (Exception e) {
			logger.error("Unable to update the BP metadata", e);
			if (ts != null) {
				ts.rollback(ctx);
			}
			throw new RTXException("Unable to update the BP metadata", e);
		} finally {
			if (ts != null) {
				ts.dispose(ctx);
			}
			lockHandler.releaseLock("UPDATE_METADATA");
		}
		return result;
	}

	/**
	 * Asks MetadataUpdater whether stored metadata matches the model; the result may be null,
	 * which start treats like a status that reports no update.
	 */
	public MetadataStatus verifyMetadata(Map ctx) throws RTXException {
		MetadataStatus result = null;
		TXSession ts = null;
		try {
			ts = TXSession.createNew(hbService, ctx);
			result = (new MetadataUpdater(ts.session, ctx, this))
					.verifyMetadata();
			ts.commit(ctx);
		} catch (Exception e) {
			logger.error("Unable to verify the processes metadata", e);
			if (ts != null) {
				ts.rollback(ctx);
			}
			throw new RTXException("Unable to verify the processes metadata", e);
		} finally {
			if (ts != null) {
				ts.dispose(ctx);
			}
		}
		return result;
	}

	@Override
	public void stop(Map ctx) {
		try {
			ThreadLocalContext.pushService(getId());
			logger.debug("Stopping BP manager...");
			logger.debug("Removing scheduled triggers");
			scheduler.cancelStartProcessJobs();
			scheduler.cancelNormalFlowJobs();
			lockHandler.dispose();
			logger.debug("BP manager stopped!!!");
		} catch (Throwable e) {
			logger.error("Unable to stop the BPM service", e);
		}
		finally{
			ThreadLocalContext.popService();
			this.running = false;
		}
	}

	public HibernateService getHibernateService() {
		return hbService;
	}

	public SMTPServer getSMTPServer() {
		return this.smtpServer;
	}

	public String getDefaultControlViewId() {
		return defaultControlViewId;
	}

	public String getDefaultControlViewName() {
		return defaultControlViewName;
	}

	public String getAdministrationSiteViewId() {
		return administrationViewId;
	}

	public String getAdministrationSiteViewName() {
		return administrationViewName;
	}

	public BPModel getBPModel() {
		return this.bpModel;
	}

	/**
	 * Reads the processUUID attribute of the persisted process and maps it to the loaded model; a
	 * null process or an unknown UUID ends in an RTXException rather than a null return.
	 */
	public Process getProcessModel(Object process) throws RTXException {
		if (process == null) {
			throw new RTXException(
					"Unable to locate process model for a null process");
		}
		final String uuid = BeanHelper.asString(bpHelper.getAttributeValue(
				process, "processUUID"));
		final Process processModel = bpModel.getProcess(uuid);
		if (processModel != null) {
			return processModel;
		}
		throw new RTXException(new StringBuffer(
				"Unable to locate process model for '[uuid:").append(uuid)
				.append("][process:").append(process).append("]").toString());
	}

	/**
	 * Same lookup by activityTypeUUID; the node found is cast to Activity, and a missing node
	 * throws an RTXException.
	 */
	public Activity getActivityTypeModel(Object activityType)
			throws RTXException {
		final String uuid = BeanHelper.asString(bpHelper.getAttributeValue(
				activityType, "activityTypeUUID"));
		final Activity activityModel = (Activity) bpModel.getBPMNode(uuid);
		if (activityModel != null) {
			return activityModel;
		}
		throw new RTXException(new StringBuffer(
				"Unable to locate activity model for: '").append(activityType)
				.append("'").toString());
	}

	/**
	 * Opens its own transaction only to read; the session is disposed without a commit. With no
	 * process UUIDs in the model it returns an empty array without touching the database.
	 */
	public Object[] getManagedProcessOIDs(Map ctx) throws RTXException {
		if (this.bpModel.getProcessUUIDs().isEmpty())
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		Object[] managedProcessOids = null;
		TXSession ts = null;
		try {
			ts = TXSession.createNew(hbService, ctx);
			managedProcessOids = getManagedProcessOIDs(ts.session);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer(
						"Retrieving managed process OIDS: ").append(
						ArrayUtils.toString(managedProcessOids)).toString());
			}
		} catch (Exception e) {
			logger.error("Unable to computes the managed processes", e);

			throw new RTXException("Unable to computes the managed processes",
					e);
		} finally {
			if (ts != null) {
				ts.dispose(ctx);
			}
		}

		return managedProcessOids;

	}

	/**
	 * Runs the ManagedProcessOids query with every process UUID of the loaded model bound to
	 * uuids; an empty model yields an empty array.
	 */
	public Object[] getManagedProcessOIDs(Session session) throws RTXException {
		if (this.bpModel.getProcessUUIDs().isEmpty()) {
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}
		final Query query = session.createQuery(getQuery("ManagedProcessOids"));
		query.setParameterList("uuids", this.bpModel.getProcessUUIDs());
		return query.list().toArray();
	}

	public Object getProcess(Process processModel, Session session)
			throws RTXException {
		// setMaxResults(1) makes uniqueResult return the first matching row, or null when none
		// matches, instead of failing on duplicates.
		final Query query = session.createQuery(getQuery("Process"));
		query.setParameter("uuid", processModel.getUUID());
		return query.setMaxResults(1).uniqueResult();
	}

	public Object getActivityType(Activity activityModel, Session session)
			throws RTXException {
		final Query query = session.createQuery(getQuery("ActivityType"));
		query.setParameter("uuid", activityModel.getUUID());
		return query.setMaxResults(1).uniqueResult();
	}

	/**
	 * Each query method converts its ids with getTypedValue to the field type of the named
	 * attribute before binding, so callers may pass ids of any type that conversion accepts.
	 */
	public Query getActivityInstancesQuery(Session session,
			Object processInstanceOid, String[] types) throws RTXException {
		processInstanceOid = bpHelper.getTypedValue(processInstanceOid,
				"processInstanceOid");
		final Query query = session
				.createQuery(getQuery("ActivityInstances"));
		query.setParameter("processInstanceOid", processInstanceOid);
		query.setParameterList("types", types);
		return query;
	}

	public Query getActivityInstancesQuery(Session session,
			Object[] processInstanceOids, String[] uuids, String[] statuses)
			throws RTXException {
		processInstanceOids = (Object[]) bpHelper.getTypedValue(
				processInstanceOids, "processInstanceOid");
		final Query query = session
				.createQuery(getQuery("ActivityInstances2"));
		query.setParameterList("processInstanceOids", processInstanceOids);
		query.setParameterList("uuids", uuids);
		query.setParameterList("statuses", statuses);
		return query;
	}

	public Query getActivityInstancesQuery(Session session, String[] uuids,
			String[] statuses) throws RTXException {
		final Query query = session
				.createQuery(getQuery("ActivityInstances3"));

		query.setParameterList("uuids", uuids);
		query.setParameterList("statuses", statuses);
		return query;
	}

	public Query getActivityTypeOidsQuery(Session session, Object[] processOids,
			String[] types, Object[] groupOids, String execution)
			throws RTXException {
		// Returns null when either the group or the process array is empty, so callers must check
		// for null before running the query; the user queries below follow the same rule.
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids))
			return null;
		processOids = (Object[]) bpHelper.getTypedValue(processOids,
				"processOid");
		groupOids = (Object[]) bpHelper.getTypedValue(groupOids, "groupOID");

		final Query query = session.createQuery(getQuery("ActivityTypeOids"));
		query.setParameterList("processOids", processOids);
		query.setParameterList("types", types);
		query.setParameterList("groupOids", groupOids);
		query.setParameter("execution", execution);
		return query;
	}

	public Query getUserActivityInstancesQuery(Session session,
			Object[] processOids, Object userOid, Object[] groupOids,
			String[] status) throws RTXException {
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids))
			return null;
		processOids = (Object[]) bpHelper.getTypedValue(processOids,
				"processOid");
		groupOids = (Object[]) bpHelper.getTypedValue(groupOids, "groupOID");
		userOid = bpHelper.getTypedValue(userOid, "userOID");
		final Query query = session
				.createQuery(getQuery("UserActivityInstances"));
		query.setParameterList("processOids", processOids);
		query.setParameter("userOid", userOid);
		query.setParameterList("groupOids", groupOids);
		query.setParameterList("status", status);
		return query;
	}

	public Query getUserAssignedActivityInstancesQuery(Session session,
			Object userOid, Object[] processOids, Object[] groupOids,
			String[] status) throws RTXException {
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids))
			return null;
		processOids = (Object[]) bpHelper.getTypedValue(processOids,
				"processOid");
		groupOids = (Object[]) bpHelper.getTypedValue(groupOids, "groupOID");
		userOid = bpHelper.getTypedValue(userOid, "userOID");
		final Query query = session
				.createQuery(getQuery("UserAssignedActivityInstances"));
		query.setParameter("userOid", userOid);
		query.setParameterList("processOids", processOids);
		query.setParameterList("groupOids", groupOids);
		query.setParameterList("status", status);
		return query;
	}

	public Query getUserActivityCountQuery(Session session,
			Object[] processOids, Object[] groupOids) throws RTXException {
		if (ArrayUtils.isEmpty(groupOids) || ArrayUtils.isEmpty(processOids))
			return null;
		processOids = (Object[]) bpHelper.getTypedValue(processOids,
				"processOid");
		groupOids = (Object[]) bpHelper.getTypedValue(groupOids, "groupOID");
		final Query query = session.createQuery(getQuery("UserActivityCount"));
		query.setParameterList("processOids", processOids);
		query.setParameterList("groupOids", groupOids);
		return query;
	}

	public Query getProcessInstanceParametersQuery(
			Session session, Object processInstanceOid) throws RTXException {
		processInstanceOid = bpHelper.getTypedValue(processInstanceOid,
				"processInstanceOid");
		final Query query = session
				.createQuery(getQuery("ProcessInstanceParameters"));
		query.setParameter("processInstanceOid", processInstanceOid);
		// Binding current to true limits the result to parameter instances flagged as current.
		query.setParameter("current", Boolean.TRUE);
		return query;

	}

	public Object getProcessByOid(Session session, Object processOid)
			throws RTXException {
		// Only Serializable ids are loaded; any other value, including null, yields null.
		// Hibernate's load may return an uninitialized proxy without querying the database.
		if (processOid instanceof Serializable) {

			processOid = bpHelper.getTypedValue(processOid, "processOid");
			return session.load(ms.getEntityClass("Process"), (Serializable) processOid);
		}
		return null;
	}

	public Object getProcessInstanceByOid(Session session,
			Object processInstanceOid) throws RTXException {
		if (processInstanceOid instanceof Serializable) {
			processInstanceOid = bpHelper.getTypedValue(processInstanceOid,
					"processInstanceOid");
			return session.load(ms.getEntityClass("ProcessInstance"),
					(Serializable) processInstanceOid);
		}
		return null;
	}

	public Query getProcessInstanceByActivityInstanceOidQuery(
			Session session, Object activityInstanceOid) throws RTXException {
		// A null activity instance id yields null instead of a query.
		if (activityInstanceOid == null)
			return null;
		activityInstanceOid = bpHelper.getTypedValue(activityInstanceOid,
				"activityInstanceOid");
		final Query query = session
				.createQuery(getQuery("ProcessInstanceByActivityInstanceOid"));
		query.setParameter("activityInstanceOid", activityInstanceOid);
		return query;
	}

	public Query getCurrentParameterInstanceQuery(Session session,
			Object parameterTypeOid, Object processInstanceOid)
			throws RTXException {
		parameterTypeOid = bpHelper.getTypedValue(parameterTypeOid,
				"parameterTypeOid");
		processInstanceOid = bpHelper.getTypedValue(processInstanceOid,
				"processInstanceOid");
		final Query query = session
				.createQuery(getQuery("ParameterInstance"));
		query.setParameter("parameterTypeOid", parameterTypeOid);
		query.setParameter("processInstanceOid", processInstanceOid);
		query.setParameter("current", Boolean.TRUE);
		return query;
	}

	public Query getParameterInstancesQuery(Session session,
			Object[] parameterTypeOids, Object processInstanceOid)
			throws RTXException {
		parameterTypeOids = (Object[]) bpHelper.getTypedValue(
				parameterTypeOids, "parameterTypeOid");
		processInstanceOid = bpHelper.getTypedValue(processInstanceOid,
				"processInstanceOid");
		final Query query = session.createQuery(getQuery("ParameterInstances"));
		query.setParameterList("parameterTypeOids", parameterTypeOids);
		query.setParameter("processInstanceOid", processInstanceOid);
		return query;
	}

	public Query getParameterOverrideQuery(
			Session session, Object processInstanceOid,
			Object activityTypeOid, Object parameterTypeOid)
			throws RTXException {
		// ParameterOverride is optional in the descriptor: without it this returns null, whereas
		// every other query method throws through getQuery.
		if (!queries.containsKey("ParameterOverride")) {
			return null;
		}
		processInstanceOid = bpHelper.getTypedValue(processInstanceOid,
				"processInstanceOid");
		activityTypeOid = bpHelper.getTypedValue(activityTypeOid,
				"activityTypeOid");
		parameterTypeOid = bpHelper.getTypedValue(parameterTypeOid,
				"parameterTypeOid");
		final Query query = session
				.createQuery(getQuery("ParameterOverride"));
		query.setParameter("processInstanceOid", processInstanceOid);
		query.setParameter("activityTypeOid", activityTypeOid);
		query.setParameter("parameterTypeOid", parameterTypeOid);
		return query;
	}

	public Query getParameterTypeQuery(Session session,
			String parameterTypeName, Object processOid) throws RTXException {
		// A null process id yields null instead of a query.
		if (processOid == null) {
			return null;
		}
		processOid = bpHelper.getTypedValue(processOid, "processOid");

		final Query query = session.createQuery(getQuery("ParameterType"));
		query.setParameter("parameterName", parameterTypeName);
		query.setParameter("processOid", processOid);
		return query;
	}

	/**
	 * Strips a leading "get" and a trailing "Query" before the lookup, so
	 * "getActivityInstancesQuery" and "ActivityInstances" both find the ActivityInstances entry; a
	 * missing entry throws an RTXException naming it.
	 */
	private String getQuery(final String methodName) throws RTXException {
		String queryName = StringUtils.removeStart(methodName, "get");
		queryName = StringUtils.removeEnd(queryName, "Query");
		if (queries.containsKey(queryName)) {
			return (String) queries.get(queryName);
		} else {
			throw new RTXException(new StringBuffer(
					"Unable to find query '").append(queryName).append("'")
					.toString());
		}
	}

	public ILockHandler getLockHandler() {
		return lockHandler;
	}

	public boolean isRunning() {
		return running;
	}

	public WSModel getWSModel() {
		return wsModel;
	}

	/**
	 * Exposes the configuration flag read in the constructor; forwardUserToParallelBranch below
	 * works the same way.
	 */
	public boolean minimizeStatusTimestamps() {
		return minimizeStatusTimestamps;
	}

	public boolean isServerMode() {
		return this.serverMode;
	}

	public boolean forwardUserToParallelBranch() {
		return forwardUserToParallelBranch;
	}

	public Emulator getEmulator() {
		return emulator;
	}

	public void setEmulator(Emulator e) {
		this.emulator = e;
	}


	/**
	 * Nothing to release here; stop is where jobs are cancelled and the lock handler disposed.
	 */
	@Override
	public void dispose() {
		// do nothing
	}

	@Override
	protected String getLogQualifier() {
		// Appends the service id in brackets so log lines of separate instances can be told apart.
		return super.getLogQualifier() + "["+ getId() + "]";
	}

	/**
	 * Resolves the manager through the service's RTXManager.
	 */
	public static BPManager get(RTXService rtx) throws RTXException {
		return get(rtx.getManager());
	}
	/**
	 * Casts whatever service is registered under RTX_KEY; the result is null when no service is
	 * registered there.
	 */
	public static BPManager get(RTXManager manager) throws RTXException {
		return ((BPManager) manager.getService(RTX_KEY));
	}
	
}
