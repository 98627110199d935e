/*
 * Describes the link from a source activity to the events it starts in a target process, and is
 * built from the source activity's element. For a subprocess, the targets are all start events of
 * the process given by targetId, and no single target event is kept. So isTargetEventDynamic is
 * true and getTargetEvent needs an explicit id. For other types one target event is resolved: from
 * the message flow for throwmessage and endmessage, else from targetId. The constructor also reads
 * the multi-instance, loop, count and note and attachment transfer settings, and finally registers
 * the link with each target event.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LinkedProcess extends BPMElement {

	private Activity sourceEventModel;
	private Activity targetEventModel;
	private Set targetEvents;
	private Process targetProcessModel;
	private String multiInstance;
	private String whileCondition;
	private Parameter countParameter;
	private BusinessObject.Property countBOProperty;
	private boolean useValueForCount;
	private boolean evaluateBefore;
	private boolean exportNotes;
	private boolean importNotes;
	private boolean exportAttachments;
	private boolean importAttachments;

	public LinkedProcess(Activity activityModel, RTXManager rtx) throws RTXException {
		super(activityModel.element, rtx);
		sourceEventModel = activityModel;
		targetEvents = new LinkedHashSet();
		String type = activityModel.getType();
		if ("subprocess".equals(type)) {
			// targetId must name a process here; its start events become the targets.
			targetProcessModel = (Process) activityModel.getByUUID(getAttribute("targetId"));
			targetEvents.addAll(targetProcessModel.getStartEvents());
		} else {
			if ("throwmessage".equals(type) || "endmessage".equals(type)) {

				targetEventModel = (Activity) activityModel.getNodeById(element.valueOf("MessageFlow/@to"));
			}
			// Used when the type has no message flow, or when the flow's target id is not found.
			if (targetEventModel == null) {

				targetEventModel = (Activity) activityModel.getByUUID(getAttribute("targetId"));
			}
			// Non-subprocess links need a concrete target event.
			if (targetEventModel == null)
				throw new RTXException(new StringBuffer("Unable to determine the target envent info for '")
						.append(activityModel).append("'").toString());
			targetProcessModel = targetEventModel.getProcess();
			targetEvents.add(targetEventModel);
		}
		targetEvents = makeUnmodifiable(targetEvents);

		if ("throwmessage".equals(type) || "endmessage".equals(type)) {
			Activity msgFlowTarget = (Activity) activityModel.getNodeById(element.valueOf("MessageFlow/@to"));
			if (msgFlowTarget != null) {
				targetEventModel = msgFlowTarget;
			}
		}
		multiInstance = getAttribute("multiInstance");
		whileCondition = element.valueOf("Expression");
		// The count parameter is looked up by id in the source activity's process.
		countParameter = (Parameter) activityModel.getProcess().getNodeById(getAttribute("countParameter"));
		String boPropKey = getAttribute("countPropertyParameter");
		// A business object property drives the count only when the parameter is a single-edit
		// business object and a property key is given; otherwise this is null.
		countBOProperty = countParameter != null && countParameter.isBO() && !countParameter.multipleEditPolicy()
				&& !StringUtils.isBlank(boPropKey) ? countParameter.getBusinessObject().getProperty(boPropKey) : null;
		useValueForCount = "true".equals(getAttribute("useValueForCount"));
		// testTime defaults to "before", so only an explicit other value makes evaluation happen
		// after.
		evaluateBefore = "before".equals(StringUtils.defaultIfEmpty(getAttribute("testTime"), "before"));
		exportNotes = "true".equals(getAttribute("exportNotes"));
		importNotes = "true".equals(getAttribute("importNotes"));
		exportAttachments = "true".equals(getAttribute("exportAttachments"));
		importAttachments = "true".equals(getAttribute("importAttachments"));
		// Registration comes after every field is set, so the target events receive a fully built
		// link.
		for (Iterator iterator = targetEvents.iterator(); iterator.hasNext();) {
			Activity targetEvent = (Activity) iterator.next();
			targetEvent.registerIncomingLinkedProcess(this);
		}

	}

	public Activity getSourceEvent() {
		return sourceEventModel;
	}

	/**
	 * A blank id returns the fixed target, which is null for subprocess links; any other id is
	 * looked up in the target process.
	 */
	public Activity getTargetEvent(String eventId) {
		if (StringUtils.isBlank(eventId))
			return targetEventModel;
		else
			return (Activity) targetProcessModel.getNodeById(eventId);
	}

	public Set getTargetEvents() {
		return targetEvents;
	}

	public Process getTargetProcess() {
		return targetProcessModel;
	}

	public boolean isLoopMultiInstance() {
		return multiInstance.equals("loop");
	}

	public boolean isParallelMultiInstance() {
		return multiInstance.equals("parallel");
	}

	public boolean isSerialMultiInstance() {
		return multiInstance.equals("serial");
	}

	public String getWhileCondition() {
		return whileCondition;
	}

	public boolean evaluateBefore() {
		return evaluateBefore;
	}

	public Parameter getCountParameter() {
		return countParameter;
	}

	public BusinessObject.Property getCountBOProperty() {
		return countBOProperty;
	}

	public boolean useValueForCount() {
		return useValueForCount;
	}

	/**
	 * Only subprocess links, which keep no single target event, are dynamic.
	 */
	public boolean isTargetEventDynamic() {
		if (targetEventModel == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean exportNotes() {
		return exportNotes;
	}

	public boolean importNotes() {
		return importNotes;
	}

	public boolean exportAttachments() {
		return exportAttachments;
	}

	public boolean importAttachments() {
		return importAttachments;
	}

	/**
	 * The label is the target event if known, else the target process; multi-instance mode and,
	 * for loops, the while condition are appended.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (targetEventModel != null) {
			buf.append(targetEventModel.toString());
		} else if (targetProcessModel != null) {
			buf.append(targetProcessModel.toString());
		} else {
			buf.append(super.toString());
		}
		if (!StringUtils.isBlank(multiInstance)) {
			buf.append(new StringBuffer("[multiInstance:").append(multiInstance).append("]").toString());
		}
		if (isLoopMultiInstance()) {
			buf.append(new StringBuffer("[whileCondition:").append(whileCondition).append("]").toString());
		}
		return buf.toString();
	}
}
