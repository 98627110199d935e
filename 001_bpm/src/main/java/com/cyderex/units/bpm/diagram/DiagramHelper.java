/*
 * Builds a ProcessDiagram for a process identified by UUID, by process oid or by process instance
 * oid, and provides text-measuring and label helpers for drawing it. createProcessDiagram resolves
 * the process UUID, loads the model, and asks getDiagramData for a map with two kinds of keys:
 * activity UUID strings map to ActivityInfo objects, and traversed FlowConnector objects map to
 * Boolean.TRUE. Without an instance the map holds only the lane activities. With an instance,
 * activity instances are replayed in time order to fill in status, user and traversed connectors.
 * The remaining methods wrap and measure labels and format status, timestamp and user text from an
 * ActivityInfo.
 */
package com.cyderex.units.bpm.diagram;

import static com.cyderex.rtx.core.BeanHelper.asString;
import static com.cyderex.rtx.core.BeanHelper.isNullOrEmptyString;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Process;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;

public class DiagramHelper {

	private static final Logger logger = new Logger(LogFactory.getLog(DiagramHelper.class));

	/**
	 * One configuration instance is shared by every diagram this class builds.
	 */
	private static final DiagramConfiguration DIAGRAM_CONFIG = new DiagramConfiguration();

	public static ProcessDiagram createProcessDiagramByUUID(String processUUID, Map localContext, Map sessionContext, Session hbSession, RTXManager rtx) throws RTXException {
		return createProcessDiagram(processUUID, null, null, localContext, sessionContext, hbSession, rtx);
	}

	public static ProcessDiagram createProcessDiagramByOid(String processOid, Map localContext, Map sessionContext, Session hbSession, RTXManager rtx) throws RTXException {
		return createProcessDiagram(null, processOid, null, localContext, sessionContext, hbSession, rtx);
	}

	public static ProcessDiagram createProcessInstanceDiagram(String processInstanceOid, Map localContext, Map sessionContext, Session hbSession, RTXManager rtx) throws RTXException {
		return createProcessDiagram(null, null, processInstanceOid, localContext, sessionContext, hbSession, rtx);
	}

	/**
	 * The process instance oid wins when present and replaces any given UUID. The process oid is
	 * consulted only when no UUID was given. If no UUID can be resolved, the method returns null
	 * instead of throwing.
	 */
	private static ProcessDiagram createProcessDiagram(String processUUID, Object processOid, Object processInstanceOid, Map localContext, Map sessionContext, Session hbSession, RTXManager rtx) throws RTXException {
		final BPManager bpManager = BPManager.get(rtx);
		BPHelper bpHelper = new BPHelper(bpManager);
		Object processInstance = null;
		Object process = null;
		try {
			if (!isNullOrEmptyString(processInstanceOid)) {
				processInstance = bpManager.getProcessInstanceByOid(hbSession, bpHelper.getTypedValue(processInstanceOid, "processInstanceOid"));
				Object processType = bpHelper.getProcessByProcessInstance(processInstance);
				processUUID = asString(bpHelper.getAttributeValue(processType, "processUUID"));
			} else if (isBlank(processUUID) && !isNullOrEmptyString(processOid)) {
				process = bpManager.getProcessByOid(hbSession, bpHelper.getTypedValue(processOid, "processOid"));
				// An oid that matches no process leaves the UUID blank, which leads to the null
				// return below.
				if (process != null) {
					processUUID = asString(bpHelper.getAttributeValue(process, "processUUID"));
				}
			}
			if (isBlank(processUUID)) {
				return null;
			}
			Process processModel = bpManager.getBPModel().getProcess(processUUID);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer().append("Creating image for: ").append(processModel).append("[processInstanceOid:").append(processInstanceOid).append("]").toString());
			}
			// Only the UUID and instance paths reach here with no process row, so it is loaded
			// from the model.
			if (process == null) {
				process = bpManager.getProcess(processModel, hbSession);
			}
			ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, hbSession, bpManager);
			Map diagramData = getDiagramData(processModel, processInstance, executionCtx);
			return new ProcessDiagram(bpHelper.getProcessOid(process), processModel, diagramData, DIAGRAM_CONFIG);
		} catch (Exception ex) {
			logger.error("Could not compute the process diagram image", ex);
			throw new RTXException("Could not compute the process diagram image", ex);
		}
	}

	private static Map getDiagramData(Process processModel, Object processInstance, ExecutionContext executionCtx) throws RTXException {
		Map diagramData = new HashMap();
		final BPHelper helper = executionCtx.getHelper();
		for (Iterator laneIterator = processModel.getLanes().iterator(); laneIterator.hasNext();) {
			Lane laneModel = (Lane) laneIterator.next();
			for (Iterator activityIterator = laneModel.getActivities().iterator(); activityIterator.hasNext();) {
				Activity activityModel = (Activity) activityIterator.next();
				Object activityType = executionCtx.bpManager.getActivityType(activityModel, executionCtx.hbSession);
				// Loaded now, while the Hibernate session is open, so the ActivityInfo can use it
				// later.
				Hibernate.initialize(activityType);
				diagramData.put(activityModel.getUUID(), new ActivityInfo(activityType, activityModel));
			}
		}
		// Without an instance the diagram shows only the model, with no status or traversed
		// connectors.
		if (processInstance == null) {
			return diagramData;
		}
		// Copied into an ArrayList so it can be sorted.
		List activityInstances = new ArrayList(helper.getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
		// Orders by ready timestamp, falling back to the active timestamp. A missing timestamp on
		// either side, or a lookup error, compares as equal, and the stable sort then keeps those
		// instances in their fetched order.
		Collections.sort(activityInstances, new Comparator() {

			public int compare(Object o1, Object o2) {
				try {
					Timestamp ts1 = (Timestamp) helper.getAttributeValue(o1, "activityInstanceReadyTimestamp");
					if (ts1 == null) {
						ts1 = (Timestamp) helper.getAttributeValue(o1, "activityInstanceActiveTimestamp");
					}
					Timestamp ts2 = (Timestamp) helper.getAttributeValue(o2, "activityInstanceReadyTimestamp");
					if (ts2 == null) {
						ts2 = (Timestamp) helper.getAttributeValue(o2, "activityInstanceActiveTimestamp");
					}
					return (ts1 == null || ts2 == null) ? 0 : ts1.compareTo(ts2);
				} catch (Exception e) {
					return 0;
				}
			}
		});
		// Every activity gets the parameter overrides before any instance data is applied;
		// activities with no instance keep only this data.
		for (Iterator iterator = diagramData.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			((ActivityInfo) entry.getValue()).setProcessInstanceData(processInstance, executionCtx);
		}
		// Entries are keyed by activity type UUID, so when an activity ran several times the last
		// instance in sorted order overwrites the earlier status and timestamp.
		for (Iterator instanceIterator = activityInstances.iterator(); instanceIterator.hasNext();) {
			Object activityInstance = instanceIterator.next();
			String status = (String) helper.getAttributeValue(activityInstance, "activityInstanceStatus");
			if (isBlank(status)) {
				continue;
			}
			Object activityType = helper.getActivityType(activityInstance);
			if (activityType == null) {
				continue;
			}
			String uuid = asString(helper.getAttributeValue(activityType, "activityTypeUUID"));
			ActivityInfo activityInfo = (ActivityInfo) diagramData.get(uuid);
			if (activityInfo == null) {
				continue;
			}
			activityInfo.setActivityInstanceData(activityInstance, executionCtx);
			// A user is recorded only when the "BES" list is empty. An info that already has a
			// user from an earlier instance keeps it if a later instance skips this branch.
			if (activityInfo.getEventShortIds().isEmpty()) {
				Object user = helper.getConnectedObject(activityInstance, "activityInstance2User");
				if (user != null) {
					activityInfo.setUser(user, executionCtx);
				}
			}
			Collection nextInstances = helper.getConnectedObjects(activityInstance, "previousActivityInstance2NextActivityInstances");
			ActivityInstanceContext ctx = new ActivityInstanceContext(activityInstance, executionCtx.bpManager);
			List boundaryEvents = ctx.getListValue("BES");
			for (Iterator nextInstanceIterator = nextInstances.iterator(); nextInstanceIterator.hasNext();) {
				Object nextInstance = nextInstanceIterator.next();
				Object nextType = helper.getConnectedObject(nextInstance, "activityInstance2ActivityType");
				// The target is matched by activity type id and the source by the model id, both
				// passed to getFlowConnector.
				String targetId = asString(helper.getAttributeValue(nextType, "activityTypeId"));
				String sourceId = activityInfo.getModel().getId();
				Set fcs = new HashSet();
				// The direct connector is tried first, then one per boundary event id from the
				// context; the set keeps each connector once.
				FlowConnector fc = processModel.getFlowConnector(sourceId, null, targetId);
				if (fc != null) {
					fcs.add(fc);
				}
				for (Iterator eventIterator = boundaryEvents.iterator(); eventIterator.hasNext();) {
					String eventId = (String) eventIterator.next();
					FlowConnector efc = processModel.getFlowConnector(sourceId, eventId, targetId);
					if (efc != null) {
						fcs.add(efc);
					}
				}
				for (Iterator fcIterator = fcs.iterator(); fcIterator.hasNext();) {
					FlowConnector fc2 = (FlowConnector) fcIterator.next();
					// A virtual connector is not drawn itself; each of its diagram connectors is
					// marked traversed instead.
					if (fc2.isVirtual()) {
						Collection diagramFcs = processModel.getDiagramFlowConnectors(fc2);
						for (Iterator diagramFcIterator = diagramFcs.iterator(); diagramFcIterator.hasNext();) {
							FlowConnector fc3 = (FlowConnector) diagramFcIterator.next();
							if (fc3 != null) {
								diagramData.put(fc3, Boolean.TRUE);
								Activity sourceActivityModel = fc3.getSource();
								// A boundary event source is mapped to its host activity so that
								// the UUID key matches a drawn activity.
								if (sourceActivityModel instanceof BoundaryEvent) {
									sourceActivityModel = ((BoundaryEvent) sourceActivityModel).getActivity();
								}
								// sources of traversed connectors missing from the diagram are shown as completed
								if (!diagramData.containsKey(sourceActivityModel.getUUID())) {
									Object sourceActivityType = executionCtx.bpManager.getActivityType(sourceActivityModel, executionCtx.hbSession);
									Hibernate.initialize(sourceActivityType);
									ActivityInfo fakeActivityInfo = new ActivityInfo(sourceActivityType, sourceActivityModel);
									fakeActivityInfo.setStatus("completed");
									diagramData.put(sourceActivityModel.getUUID(), fakeActivityInfo);
									// Runs after the put, and after the status is set to
									// "completed", so the placeholder also gets its parameter
									// overrides.
									fakeActivityInfo.setProcessInstanceData(processInstance, executionCtx);
								}
							}
						}
					} else {
						diagramData.put(fc2, Boolean.TRUE);
					}
				}
			}
		}
		return diagramData;
	}

	/**
	 * Word-wraps at 25 characters and returns the widest row in pixels. For example, "Approve
	 * purchase order request" becomes "Approve purchase order" and "request", so the result is the
	 * width of the first row. A null string wraps to no rows and returns 0.
	 */
	public static int getRowMaxWidthInPixels(String string, Font font, DiagramConfiguration conf, Graphics gr) {
		String[] nameRows = StringUtils.split(WordUtils.wrap(string, 25), "\n");
		int width = 0;
		if (!ArrayUtils.isEmpty(nameRows)) {
			for (int i = 0; i < nameRows.length; i++) {
				width = Math.max(width, getWidthInPixels(nameRows[i], font, gr));
			}
			return width;
		}
		return width;
	}

	public static int getWrappedHeight(String string, Font font, DiagramConfiguration conf, Graphics gr) {
		String[] nameRows = StringUtils.split(WordUtils.wrap(string, 25), "\n");
		// The line height times the row count; for example, two wrapped rows at 15 px give 30.
		return gr.getFontMetrics(font).getHeight() * nameRows.length;
	}

	/**
	 * Sums per-character widths from the font metrics; a null, empty or whitespace-only string
	 * returns 0.
	 */
	public static int getWidthInPixels(String string, Font font, Graphics gr) {
		if (StringUtils.isBlank(string)) {
			return 0;
		}
		FontMetrics metrics = gr.getFontMetrics(font);
		int width = 0;
		for (int i = 0; i < string.length(); i++) {
			width += metrics.charWidth(string.charAt(i));
		}
		return width;
	}

	public static int getHeightInPixels(Font font, Graphics gr) {
		return gr.getFontMetrics(font).getHeight();
	}

	/**
	 * Returns null when the status or timestamp is missing. Start and end events get fixed text
	 * whatever their status. The final states get "<status> at" and the running states "<status>
	 * since", so "active" gives "active since". Any other status yields an empty string.
	 */
	public static String getStatusString(ActivityInfo activityInfo) {
		if (activityInfo == null) {
			return null;
		}
		String status = activityInfo.getStatus();
		Timestamp ts = activityInfo.getTimestamp();
		if (StringUtils.isBlank(status) || ts == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		Activity activityModel = activityInfo.getModel();
		if (activityModel.isStartEvent()) {
			buf.append("started at");
		} else if (activityModel.isEndEvent()) {
			buf.append("ended at");
		} else if ("completed".equals(status) || "aborted".equals(status) || "cancelled".equals(status)) {
			buf.append(new StringBuffer().append(status).append(" at").toString());
		} else if ("active".equals(status) || "ready".equals(status)) {
			buf.append(new StringBuffer().append(status).append(" since").toString());
		}
		return buf.toString();
	}

	public static String getTimestamp(ActivityInfo activityInfo) {
		if (activityInfo.getTimestamp() != null) {
			// Drops everything after the last dot, which removes the fractional seconds from
			// Timestamp.toString.
			return StringUtils.substringBeforeLast(activityInfo.getTimestamp().toString(), ".");
		}
		return null;
	}

	/**
	 * Returns null for a null info, a blank user name or a service-execution activity; otherwise
	 * "by " followed by the name.
	 */
	public static String getUserString(ActivityInfo activityInfo) {
		if (activityInfo == null) {
			return null;
		}
		if (StringUtils.isBlank(activityInfo.getUserName())) {
			return null;
		}
		if (activityInfo.getModel().isServiceExecution()) {
			return null;
		}
		return new StringBuffer().append("by ").append(activityInfo.getUserName()).toString();
	}
}
