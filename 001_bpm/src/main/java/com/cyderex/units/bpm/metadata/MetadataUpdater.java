/*
 * Brings the persisted process metadata in line with the in-memory process model held by
 * bpManager, using a single Hibernate session throughout. synchronizeMetadata picks the model
 * processes whose UUIDs were requested and sends each to synchronizeProcess. That method creates
 * the entities when no stored process exists, or prunes and rebuilds them when the stored version
 * string differs from the model's. It then rebuilds the cross-process flows and lets the UGM
 * updater finish groups and administration, returning any update SQL it produced as a temporary
 * blob. verifyMetadata only reads, classifying every model process against its stored counterpart.
 */
package com.cyderex.units.bpm.metadata;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Builds on BPHelper, which supplies the bpManager, ms, service and rtx members and the attribute
 * and connection helpers used throughout.
 */
public class MetadataUpdater extends BPHelper {

	/**
	 * Every lookup, save, flush, refresh, evict and delete goes through this one session, which is
	 * never opened, committed or closed here.
	 */
	private Session session;
	/**
	 * Handed to the entity delete helpers and used to register the temporary SQL file, so it must
	 * outlive the returned blob.
	 */
	private Map localContext;
	/**
	 * Read only in createProcess, so test users are created for new processes but not for updated
	 * ones.
	 */
	private final boolean createTestUsers;
	/**
	 * Shares the session and the test-user settings. It accumulates group, module and SQL changes
	 * across all processes of one synchronizeMetadata call, so its results are read only after the
	 * loop.
	 */
	private final UGMUpdater ugmUpdater;
	

	/**
	 * Delegates with test-user creation off and a count of zero.
	 */
	public MetadataUpdater(Session session, Map localContext, RTXService rtx) throws RTXException {
		this(session, false, 0, localContext, rtx);
	}
	
	public MetadataUpdater(Session session, boolean createTestUsers, int createTestUserCount, Map localContext, RTXService rtx) throws RTXException {
		super(rtx);
		this.session = session;
		this.localContext = localContext;
		this.createTestUsers = createTestUsers;
		ugmUpdater=new UGMUpdater(session, createTestUsers, createTestUserCount, rtx);
	}

	/**
	 * Returns null for a null or empty UUID array, and also when the UGM updater produced only
	 * blank SQL. Model processes whose UUID is not in the array are left untouched.
	 */
	public RTXBLOBData synchronizeMetadata(String[] processUUIDs) throws RTXException{
		if (ArrayUtils.isEmpty(processUUIDs)) {
			return null;
		}

		logInfo("Synchronizing the process metadata...");
		// Initializes the UGM updater before any lane or activity is handed to it by the
		// per-process synchronization below.
		ugmUpdater.init();
		List processes = bpManager.getBPModel().getProcesses();
		for (Iterator it = processes.iterator(); it.hasNext();) {
			Process p = (Process) it.next();
			if (ArrayUtils.contains(processUUIDs, p.getUUID())){
				synchronizeProcess(p);
			}
		}
		//update inter-process connections
		updateInterProcessSequenceFlows(processUUIDs);
		
		// Runs only after every selected process and the cross-process flows have been written, so
		// the updater has seen all lanes and activities of this call.
		ugmUpdater.createAdministration();
		ugmUpdater.updateGroupDefaultModules();

		//persist update SQL if available
		String updateSQL=ugmUpdater.getUpdateSQL();

		RTXBLOBData ret = null;
		if (!StringUtils.isBlank(updateSQL)){
			try{
				// Builds a name such as update_ followed by a 14-digit local timestamp and .sql.
				// Two calls within the same second produce the same name.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);
					File file = rtx.getBLOBService().createTempFile(new StringBuffer("update_").append(sdf.format(new Date())).append(".sql").toString());
					// The temp file is registered in localContext before the SQL is written. The
					// returned blob refers to it by its path relative to the BLOB service.
					BLOBHelper.registerVirtualFile(localContext, file);
					FileUtils.writeStringToFile(file,updateSQL);
					ret=BLOBHelper.getRTXBLOBData(rtx.getBLOBService().getRelativePath(file),rtx);
			} catch (Exception ex){
				// Any failure in creating, registering, writing or wrapping the file surfaces as
				// one RTXException.
				throw new RTXException("Unable to save the update SQL script", ex);
			}
		}
		return ret;
	}

	/**
	 * Checks all processes of the model, unlike synchronizeMetadata, which works on a subset. The
	 * first failing process stops the scan, and its error is logged here as well as in the
	 * per-process method.
	 */
	public MetadataStatus verifyMetadata() throws RTXException {
		MetadataStatus status = new MetadataStatus();
		try {
			List processes = bpManager.getBPModel().getProcesses();
			for (Iterator it = processes.iterator(); it.hasNext();) {
				Process p = (Process) it.next();
				verifyMetadata(status, p);
			}
		} catch (Throwable e) {
			logError("Unable to determine the status of the processes metadata", e);
			throw new RTXException(e);
		}
		return status;
	}

	/**
	 * Statuses are chosen in order. The default is "updated"; a version mismatch gives "outdated";
	 * any problem detail then overrides to "invalid". With no stored process the result is "new"
	 * and the oid stays null. Example: stored version "2", model "3" and one problem detail gives
	 * "invalid", not "outdated".
	 */
	private void verifyMetadata(MetadataStatus status, Process p) throws RTXException {
		Object processOid = null;
		String dbStatus = "updated";
		List<MetadataDetail> details = new ArrayList<MetadataDetail>();
		try {
			Object dbProcess = bpManager.getProcess(p, session);
			if (dbProcess != null) {
				processOid = getProcessOid(dbProcess);
				String versionFieldName = getAttributeFieldName("processVersion");
				// The logical attribute name is mapped to the entity's real field before reading.
				// ObjectUtils.equals treats two nulls as equal, so a missing version on both sides
				// counts as current.
				String version = BeanHelper.asString(BeanHelper.getBeanProperty(dbProcess, versionFieldName, service)); // Check version
				if (!ObjectUtils.equals(version, p.getVersion())) {
					dbStatus = "outdated";
				}
				MetadataComparator modelComparator = new MetadataComparator(service, session);
				// For an existing process the details are differences between model and database;
				// for a new one they are dependencies only, and they never mark it invalid.
				details.addAll(modelComparator.computeDifferences(p, dbProcess)); // Gets the differences
				for (MetadataDetail md : details) {
					if (md.isProblem()) {
						dbStatus = "invalid";
						break;
					}
				}
			} else {
				dbStatus = "new";
				MetadataComparator modelComparator = new MetadataComparator(service, session);
				details.addAll(modelComparator.computeDependencies(p)); // Gets the dependencies
			}

		} catch (Throwable e) {
			logError("Unable to determine the status of the process '" + p + "'", e);
			throw new RTXException(e);
		}
		status.addProcessStatus(processOid, p, dbStatus, details);
	}

	/**
	 * A stored process whose version string equals the model's is not rewritten at all, even if
	 * lanes or activities changed. Only a version change triggers updateProcess.
	 */
	private void synchronizeProcess(Process p) throws RTXException {
		try {
			Object dbProcess = bpManager.getProcess(p, session);
			if (dbProcess != null) {
				String versionFieldName = getAttributeFieldName("processVersion");
				String version = BeanHelper.asString(BeanHelper.getBeanProperty(dbProcess, versionFieldName, service)); // Check version
				if (!ObjectUtils.equals(version, p.getVersion())) {
					updateProcess(p, dbProcess);
				}
			} else {
				// The process doesn't exist
				createProcess(p);
			}
			logDebug("Process '" + p + "' synchronization finished");
			// Flushing per process makes the rows visible to later lookups, such as the
			// activity-type queries in updateInterProcessSequenceFlows.
			session.flush();
		} catch (Throwable e) {
			logError("An error occurred synchronizing the process '" + p + "'", e);
			throw new RTXException("An error occurred synchronizing the process '" + p + "'", e);
		}
	}

	/**
	 * The order of steps matters. The process is saved first so that parameters and activities can
	 * be connected to it. Activities must all exist in activityMap before any flow is built. LOB
	 * persisters run only after the final flush.
	 */
	private void createProcess(Process p) throws RTXException {
		Set lobPersisters = new HashSet();
		Object process = BeanHelper.newInstance(ms.getEntityClass("Process"), service);
		setAttributeValue(process, "processCode", p.getCode());
		setAttributeValue(process, "processName", p.getName());
		setAttributeValue(process, "processDefaultInstanceName", p.getInstanceName());
		// Text values are written through LOB persisters collected in this set. Their
		// postUpdateField calls are deferred to the end of this method.
		setTextAttributeValue(process, "processDescription", p.getDescription(), session, lobPersisters);
		setAttributeValue(process, "processUUID", p.getUUID());
		setAttributeValue(process, "processVersion", p.getVersion());
		logDebug("Create process:'" + process + "'");
		session.save(process);

		// Create process parameters
		for (Iterator it = p.getParameters().iterator(); it.hasNext();) {
			Parameter param = (Parameter) it.next();
			createOrUpdateProcessParameter(process, param);
		}
		session.flush();
		Map activityMap = new HashMap();

		Set processStartEvents = new HashSet();
		// Deduplicates roles shared by several lanes while keeping first-seen order for test-user
		// creation.
		Set involvedRoles=new LinkedHashSet();  //keeps the roles in insertion order
		for (Iterator itLane = p.getLanes().iterator(); itLane.hasNext();) {
			Lane laneModel = (Lane) itLane.next();
			
			// Only lanes that are neither manual nor service contribute roles and lane-level
			// groups. Activities of every lane are still processed below.
			if (! (laneModel.isManual() || laneModel.isService())){ //automatic lane

				involvedRoles.addAll(laneModel.getRoles());
				
				ugmUpdater.updateGroupsAndModule(laneModel);
			}
			
			Collection activities = laneModel.getActivities();
			for (Iterator itActivity = activities.iterator(); itActivity.hasNext();) {
				Activity activityModel = (Activity) itActivity.next();

				// Manual-execution activities and link events get no activity type. A flow
				// touching one therefore fails in createSequenceFlow with "Unable to locate".
				if (activityModel.isManualExecution() || activityModel.isLinkEvent()) {
					continue;
				}
				// Start events are remembered so that any flow pointing at one can be rejected
				// before sequence flows are written.
				if (activityModel.isStartEvent()) {
					processStartEvents.add(activityModel);
				}

				// Create the activity type
				Object activity = createOrUpdateActivity(process, activityModel, lobPersisters);
				ugmUpdater.updateGroupsAndModule(activityModel, activity);
				activityMap.put(activityModel, activity);

			}
		}
		// Create the sequence flow
		Collection flows = p.getFlowConnectors();
		for (Iterator itFlow = flows.iterator(); itFlow.hasNext();) {
			FlowConnector flow = (FlowConnector) itFlow.next();

			// This exception aborts the whole process, and synchronizeProcess rewraps it. Entities
			// already flushed in this session are not undone here.
			if (processStartEvents.contains(flow.getTarget())) {
				throw new RTXException("The event " + flow.getTarget() + "' cannot be linked by an other activity. Check the BPM model.");
			}
			createSequenceFlow(flow, activityMap);
		}
		session.flush();

		// Deferred until after the flush so the LOB fields are written against persisted rows.
		for (Iterator i = lobPersisters.iterator(); i.hasNext();) {
			((RTXLobPersister) i.next()).postUpdateField(session, service);
		}

		// Uses the roles gathered from automatic lanes only. Roles found only on manual or service
		// lanes get no test users.
		if (this.createTestUsers){
			ugmUpdater.createUsers(involvedRoles);
		}
	}

	/**
	 * Looks up an existing parameter type by name within this process's oid. A found one keeps its
	 * process link and only has its name and type overwritten. A new one is connected to the
	 * process before saving.
	 */
	private void createOrUpdateProcessParameter(Object process, Parameter param) throws RTXException {
		Object parameterType = firstResult(bpManager.getParameterTypeQuery(session, param.getName(), getProcessOid(process)));
		boolean create = parameterType == null;
		if (create) {
			parameterType = BeanHelper.newInstance(ms.getEntityClass("ParameterType"), service);
		}
		setAttributeValue(parameterType, "parameterTypeName", param.getName());
		setAttributeValue(parameterType, "parameterTypeType", param.getType());
		logDebug("Create process parameter:'" + param);
		if (create) {
			connect(parameterType, process, "parameterType2Process", true);
		}
		session.saveOrUpdate(parameterType);
	}

	/**
	 * When the source is a boundary event, the flow is attached to the activity hosting it, and
	 * the condition records the event. Example: boundary event id "be3" gives condition
	 * "catchevent_be3", while an ordinary flow uses its own id as condition.
	 */
	private void createSequenceFlow(FlowConnector flow, Map activityMap) throws RTXException {
		// Sequence flow attributes
		Activity source = flow.getSource();
		boolean isIntermediate = source instanceof BoundaryEvent;
		if (isIntermediate) {
			source = ((BoundaryEvent) source).getActivity();
		}
		Activity target = flow.getTarget();
		String cond = isIntermediate ? "catchevent_" + flow.getSource().getId() : flow.getId();
		Object sequenceflow = BeanHelper.newInstance(ms.getEntityClass("SequenceFlow"), service);
		setAttributeValue(sequenceflow, "sequenceFlowDefault", flow.isDefault());
		setAttributeValue(sequenceflow, "sequenceFlowLabel", flow.getName());
		setAttributeValue(sequenceflow, "sequenceFlowCondition", cond);
		setAttributeValue(sequenceflow, "sequenceFlowSortNumber", flow.getSortNumber());
		logDebug("Create sequence flow: " + flow);
		// Connect activities and sequence flow
		Object previousActivity = activityMap.get(source);
		// activityMap is keyed by the model Activity instances of this process. Boundary events
		// themselves are never keys, which is why the source is replaced by its host above.
		if (previousActivity == null) {
			throw new RTXException("Unable to locate the source activity '" + source + "' for the flow connector element: " + flow);
		}
		// Both ends are connected before the save, so a missing target leaves an unsaved flow with
		// only its source link.
		connect(sequenceflow, previousActivity, "nextSequenceFlow2PreviousActivityType", true);
		Object nextActivity = activityMap.get(target);
		if (nextActivity == null) {
			throw new RTXException("Unable to locate the target activity '" + target + "' for the flow connector  element: " + flow);
		}
		connect(sequenceflow, nextActivity, "previousSequenceFlow2NextActivityType", true);
		session.save(sequenceflow);
		session.flush();
	}
	
	
	/**
	 * Works in three phases across all selected processes. It collects the stored activity types
	 * that have an outgoing linked process or incoming links. It then deletes their existing flows
	 * marked "linkedprocess" or "messageflow". Finally it recreates those flows from the model.
	 * Flows with other conditions are left in place.
	 */
	private void updateInterProcessSequenceFlows(String[] processUUIDs) throws RTXException {
		Set linkedActivityModels = new HashSet();
		Set linkedActivityTypes = new HashSet();

		//collect the activities linked to other processes
		for (int i = 0; i < processUUIDs.length; i++) {
			Process p = bpManager.getBPModel().getProcess(processUUIDs[i]);

			for (Iterator it = p.getActivities().iterator(); it.hasNext();) {
				Activity activityModel = (Activity)it.next();

				Object activityType=null;
				// A boundary event has no activity type of its own, so its host activity's type is
				// used.
				if (activityModel instanceof BoundaryEvent){
					activityType = bpManager.getActivityType(((BoundaryEvent) activityModel).getActivity(), session);
				} else {
					activityType = bpManager.getActivityType(activityModel, session);
				}
				
				// Model activities with no stored type, such as those skipped during creation,
				// take no part in linking.
				if (activityType==null) continue;

				if (activityModel.getLinkedProcessModel() != null
						|| activityModel.getIncomingLinkedProcesses() != null) {
					linkedActivityModels.add(activityModel);
					linkedActivityTypes.add(activityType);
				}
			}
		}
		
		// Pending changes are flushed so the refresh below reloads the database state without
		// discarding unsaved work.
		session.flush();
		
		//delete the existing inter-process sequence flows
		for (Iterator it=linkedActivityTypes.iterator(); it.hasNext(); ){
			Object activityType = it.next();
			// Refreshing reloads the connected collections, so flows written earlier in this call
			// are seen and can be deleted.
			session.refresh(activityType);
			try{
				// The flows are copied into a new set, which deduplicates a flow present on both
				// sides and lets deletions happen without iterating the entity's own collections.
				Set sequenceFlows = new HashSet(getConnectedObjects(activityType, "previousActivityType2NextSequenceFlows"));
				sequenceFlows.addAll(getConnectedObjects(activityType, "nextActivityType2PreviousSequenceFlows"));
				
				for (Iterator it2 = sequenceFlows.iterator(); it2.hasNext();) {
					Object sequenceFlow = it2.next();
					Object condition = getAttributeValue(sequenceFlow,"sequenceFlowCondition");
					if ("linkedprocess".equals(condition) || "messageflow".equals(condition)){
						try{
							session.delete(sequenceFlow);
							session.flush();
						} catch (Exception ex){
							throw new RTXException("Unable to delete sequence flow: " + sequenceFlow, ex);
						}	
					}
				}
			} catch (Exception ex){
				throw new RTXException("Unable to delete inter-process ref of activity: " + activityType, ex);
			}
		}

		// Prevents duplicates when one link is reached from both ends. If activity A links to
		// event B and both processes are selected, A's outgoing loop and B's incoming loop each
		// yield key A|B, and only the first creates a flow.
		Set createdLinkKeys = new HashSet();
		for (Iterator it = linkedActivityModels.iterator(); it.hasNext();) {
			Activity linkedActivity = (Activity) it.next();
			try{
			
				LinkedProcess lp = linkedActivity.getLinkedProcessModel();
				if (lp != null) {
					for (Iterator it2 = lp.getTargetEvents().iterator(); it2.hasNext();) {
						Activity targetEvent = (Activity) it2.next();
						createInterProcessSequenceFlow(linkedActivity, targetEvent, createdLinkKeys);
					}
				}
				
				Set incoming = linkedActivity.getIncomingLinkedProcesses();
				if (incoming != null) {
					for (Iterator it2 = incoming.iterator(); it2.hasNext();) {
						LinkedProcess incomingLink = (LinkedProcess) it2.next();
						createInterProcessSequenceFlow(incomingLink.getSourceEvent(), linkedActivity, createdLinkKeys);
					}
				}
				session.flush();
			} catch (Exception ex){
				throw new RTXException("Unable to create inter-process ref of activity: " + linkedActivity, ex);
			}
		}

	}
	
	/**
	 * Only the target is mapped from a boundary event to its host. If either end has no stored
	 * type, for instance because its process is not in the database, the link is skipped silently.
	 */
	private void createInterProcessSequenceFlow(Activity source, Activity target, Set createdLinkKeys)
			throws RTXException {
		if (target instanceof BoundaryEvent) {
			target = ((BoundaryEvent) target).getActivity();
		}

		Object sourceType = bpManager.getActivityType(source, session);
		Object targetType = bpManager.getActivityType(target, session);
		if (sourceType==null || targetType==null) return;

		// The key is built after the target substitution, so links to different boundary events on
		// one host are kept apart only by the source UUID.
		String key = source.getUUID() + "|" + target.getUUID();
		if (createdLinkKeys.contains(key)) { return; // ignore
		}
		createdLinkKeys.add(key);
		
		Object sequenceFlow = BeanHelper.newInstance(ms.getEntityClass("SequenceFlow"), service);
		// The source type decides the marker. "throwmessage" and "endmessage" sources yield
		// "messageflow", and all others yield "linkedprocess". These are the two conditions
		// deleted above, so a rerun replaces rather than duplicates them.
		if (source.getType().equals("throwmessage") || source.getType().equals("endmessage")) {
			setAttributeValue(sequenceFlow, "sequenceFlowCondition", "messageflow"); // message events produce message flows
		}else {
			setAttributeValue(sequenceFlow, "sequenceFlowCondition", "linkedprocess");
		}
		connect(sequenceFlow, sourceType, "nextSequenceFlow2PreviousActivityType", true);
		connect(sequenceFlow, targetType, "previousSequenceFlow2NextActivityType", true);
		// No flush here; the caller flushes once per linked activity.
		session.save(sequenceFlow);
	}


	/**
	 * Prunes activity types and parameter types no longer in the model, along with incoming flows
	 * whose source is in this process or in none. It then rewrites the attributes and recreates
	 * activities and intra-process flows as createProcess does. Incoming flows from other
	 * processes survive this pruning, and no roles or test users are handled.
	 */
	private void updateProcess(Process p, Object process) throws RTXException {

		//delete the activity types no longer in the model
		List toDelete = new ArrayList();
		for (Iterator it = getConnectedObjects(process, "process2ActivityTypes").iterator(); it.hasNext();) {
			Object activity = it.next();
			Object uuid = getAttributeValue(activity, "activityTypeUUID");
			// Stored activity types are matched to the model by UUID. One with no model
			// counterpart is removed.
			if (p.getByUUID(BeanHelper.asString(uuid)) == null) {
				// The delete helper takes a list of one-element arrays holding oids. Each entity
				// is evicted so the session does not hold an instance deleted behind its back.
				toDelete.add(new Object[] { getAttributeValue(activity, "activityTypeOid") });
				session.evict(activity);
			}
		}
		if (!toDelete.isEmpty()) {
			// Activity types are deleted through the lane-based modification rules below, whereas
			// parameter types use the plain HQL helper.
			MetadataUpdater.ModelRulesEntityHelper entityHelper = new ModelRulesEntityHelper(service);
			entityHelper.deleteObjects("ActivityType", toDelete, session, localContext);
		}
		session.flush();

		//delete the parameter types no longer in the model
		toDelete = new ArrayList();
		for (Iterator it = getConnectedObjects(process, "process2ParameterTypes").iterator(); it.hasNext();) {
			Object parameterType = it.next();
			Object name = getAttributeValue(parameterType, "parameterTypeName");
			if (p.getParameterModel(BeanHelper.asString(name)) == null) {
				toDelete.add(new Object[] { getAttributeValue(parameterType, "parameterTypeOid") });
				session.evict(parameterType);
			}
		}
		if (!toDelete.isEmpty()) {
			HQLPersistentEntityHelper entityHelper = new HQLPersistentEntityHelper(service);
			entityHelper.deleteObjects("ParameterType", toDelete, session, localContext);
		}
		session.flush();

		//delete the incoming sequence flows coming from this process or from no process
		toDelete = new ArrayList();
		for (Iterator it = getConnectedObjects(process, "process2ActivityTypes").iterator(); it.hasNext();) {
			Object activityType = it.next();
			// Activity types evicted in the first pass are no longer in the session and are
			// skipped, since they are being deleted.
			if (session.contains(activityType)) {
				Collection sequenceFlows = getConnectedObjects(activityType, "nextActivityType2PreviousSequenceFlows");
				for (Iterator fs = sequenceFlows.iterator(); fs.hasNext();) {
					Object sf = fs.next();
					Object sourceProcess = getProcessByActivityType(getConnectedObject(sf, "nextSequenceFlow2PreviousActivityType"));
					// A flow whose source belongs to no process, or to this one, is removed. It is
					// recreated from the model below when it still exists there.
					if (sourceProcess == null || sourceProcess.equals(process)) {
						toDelete.add(new Object[] { getAttributeValue(sf, "sequenceFlowOid") });
						session.evict(sf);
					}
				}
			}
		}
		if (!toDelete.isEmpty()) {
			HQLPersistentEntityHelper entityHelper = new ModelRulesEntityHelper(service);
			entityHelper.deleteObjects("SequenceFlow", toDelete, session, localContext);
		}

		session.flush();
		Set lobPersisters = new HashSet();
		session.flush();
		// Reloads the process after the deletes so its collections and fields match the database
		// before being overwritten.
		session.refresh(process);
		setAttributeValue(process, "processCode", p.getCode());
		setAttributeValue(process, "processName", p.getName());
		setAttributeValue(process, "processDefaultInstanceName", p.getInstanceName());
		setTextAttributeValue(process, "processDescription", p.getDescription(), session, lobPersisters);
		setAttributeValue(process, "processVersion", p.getVersion());
		setAttributeValue(process, "processUUID", p.getUUID());
		logDebug("Update process:'" + p + "'");
		session.update(process);
		session.flush();
		
		// Create or update process parameters
		for (Iterator itParam = p.getParameters().iterator(); itParam.hasNext();) {
			Parameter param = (Parameter) itParam.next();
			createOrUpdateProcessParameter(process, param);
		}
		session.flush();

		Map activityMap = new HashMap();
		Set startEvents = new HashSet();
		for (Iterator itLane = p.getLanes().iterator(); itLane.hasNext();) {
			Lane laneModel = (Lane) itLane.next();
			
			// Lane-level groups and module updates apply only to automatic lanes, matching
			// createProcess.
			if (!(laneModel.isManual()||laneModel.isService())){ //automatic lane
				ugmUpdater.updateGroupsAndModule(laneModel);
			}
			
			Collection activities = laneModel.getActivities();
			for (Iterator itActivity = activities.iterator(); itActivity.hasNext();) {
				Activity activityModel = (Activity) itActivity.next();

				if (activityModel.isManualExecution() || activityModel.isLinkEvent()) {
					continue;
				}
				if (activityModel.isStartEvent()) {
					startEvents.add(activityModel);
				}

				// Create the activity type
				Object activity = createOrUpdateActivity(process, activityModel, lobPersisters);
				ugmUpdater.updateGroupsAndModule(activityModel, activity);
				activityMap.put(activityModel, activity);

			}
		}
		// Create the sequence flow
		Collection flows = p.getFlowConnectors();
		for (Iterator itFlow = flows.iterator(); itFlow.hasNext();) {
			FlowConnector flow = (FlowConnector) itFlow.next();

			// Same start-event guard as in createProcess. Any violation aborts this process's
			// update after the deletes above have been flushed.
			if (startEvents.contains(flow.getTarget())) {
				throw new RTXException("The start event '" + flow.getTarget() + "' cannot be linked by an other activity. Check the BPM model.");
			}
			createSequenceFlow(flow, activityMap);
		}
		session.flush();

		for (Iterator i = lobPersisters.iterator(); i.hasNext();) {
			((RTXLobPersister) i.next()).postUpdateField(session, service);
		}
	}

	/**
	 * Finds the activity type by UUID within this process and otherwise creates it. Every
	 * attribute is overwritten in both cases. Only a new entity is connected to the process. The
	 * flush makes it available to the flows and activity lookups that follow.
	 */
	private Object createOrUpdateActivity(Object process, Activity activityModel, Set lobPersisters) throws RTXException {
		Object activity = getActivityTypeByUUID(process, activityModel.getUUID());
		boolean create = activity == null;
		if (create) {
			activity = BeanHelper.newInstance(ms.getEntityClass("ActivityType"), service);
		}
		setAttributeValue(activity, "activityTypeId", activityModel.getId());
		setAttributeValue(activity, "activityTypeCode", activityModel.getCode());
		setAttributeValue(activity, "activityTypeName", activityModel.getName());
		setAttributeValue(activity, "activityTypeDefaultInstanceName", activityModel.getInstanceName());
		setAttributeValue(activity, "activityTypeExecution", activityModel.getExecution());
		setAttributeValue(activity, "activityTypeType", activityModel.getType());
		setTextAttributeValue(activity, "activityTypeDescription", activityModel.getDescription(), session, lobPersisters);
		setAttributeValue(activity, "activityTypeSortNumber", activityModel.getSortNumber());
		setAttributeValue(activity, "activityTypeUUID", activityModel.getUUID());
		logDebug((create ? "Create: '" : "Update: '") + activityModel + "'");
		if (create) {
			connect(activity, process, "activityType2Process", true);
		}

		session.saveOrUpdate(activity);
		session.flush();
		return activity;
	}

	/**
	 * Deletes the stored process entity through the generic helper with localContext. Any failure,
	 * including errors, is wrapped with the process in the message.
	 */
	public void deleteProcess(Object process) throws RTXException {     
		try {
			PersistentEntityHelper entityHelper = new PersistentEntityHelper(service);
			entityHelper.deleteObject("Process", process, session, localContext);
		} catch (Throwable e) {
			throw new RTXException("Unable to delete the process: " + process, e);
		}
	}

	//Overrides the modification rules query for activity types and sequence flows
	class ModelRulesEntityHelper extends HQLPersistentEntityHelper {

		public ModelRulesEntityHelper(RTXService service) {
			super(service);
		}

		/**
		 * Supplies the HQL that lists the modification rule names for a deleted entity, given its
		 * oid as the single parameter. Activity types resolve rules through their lane, and
		 * sequence flows through their source activity's lane. Grouping returns each rule name
		 * once, and other entities fall back to the default query.
		 */
		@Override
		protected String getModificationRulesQuery(String entity) {
			if ("ActivityType".equals(entity)){
				return "select rule.name from ActivityModel p join p.resolvedLaneModel.modifyProfilePermission rule where p.oid = ? group by rule.name";
			} else if ("SequenceFlow".equals(entity)){
				return "select rule.name from SequenceFlowModel p join p.sourceActivityModel.resolvedLaneModel.modifyProfilePermission rule where p.oid = ? group by rule.name";
			} else {
				return super.getModificationRulesQuery(entity);
			}
		}
		
	}
}
