package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * A sequence flow: a FlowConnector element inside its source activity (or boundary event), whose
 * "to" attribute is the id of the target activity. A virtual connector stands for a chain of
 * connectors through link events (throwlink to catchlink), from the first source to the last
 * target; it carries the first connector's element.
 */
public class FlowConnector extends BPMElement {

	private final Activity source;
	private final Activity target;
	private final boolean virtual;
	private String condition;
	private Activity targetStartEvent;
	private List notificationModuleIds = ListUtils.EMPTY_LIST;

	protected FlowConnector(Element element, Activity source, Activity target, RTXManager rtx) throws RTXException {
		super(element, rtx);
		this.source = source;
		this.target = target;
		this.virtual = false;
		source.registerFlowConnector(this);
		target.registerFlowConnector(this);
	}

	/** A virtual connector from the source of first to the target of last. */
	protected FlowConnector(FlowConnector first, FlowConnector last) throws RTXException {
		super(first.element, first.rtx);
		this.source = first.source;
		this.target = last.target;
		this.virtual = true;
	}

	/**
	 * Reads the condition once the activities are initialized: for a literal gateway, the values
	 * of the case values named in inputCaseValues (else the Expression, else the name), joined by
	 * "|"; otherwise the Expression.
	 */
	protected void postInit() throws RTXException {
		condition = StringUtils.defaultIfEmpty(element.valueOf("Expression"), null);
		if (source.isLiteralGateway()) {
			String[] ids = StringUtils.split(getAttribute("inputCaseValues"), " ");
			if (ids.length > 0 && source.getLiteralConditionParameter() != null) {
				Parameter parameter = (Parameter) source.getLiteralConditionParameter().first;
				List values = new ArrayList();
				for (int i = 0; i < ids.length; i++) {
					values.add(parameter.getCaseById(ids[i]));
				}
				condition = StringUtils.join(values, "|");
			} else {
				condition = StringUtils.defaultIfEmpty(condition, StringUtils.defaultIfEmpty(getName(), null));
			}
		}
		if (notifyUsers() && !isPrototype()) {
			Map elementMapping = source.getProcess().getElementMapping(getId());
			if (elementMapping != null) {
				String webModelId = (String) elementMapping.get("webModelId");
				String prefix = StringUtils.isBlank(webModelId) ? "" : webModelId + ".";
				String[] moduleIds = StringUtils.split((String) elementMapping.get("notificationModuleIds"));
				notificationModuleIds = new ArrayList();
				for (int i = 0; moduleIds != null && i < moduleIds.length; i++) {
					notificationModuleIds.add(prefix + moduleIds[i]);
				}
				notificationModuleIds = makeUnmodifiable(notificationModuleIds);
			}
		}
	}

	/**
	 * For a connector into a subprocess: the start event of the linked process that it starts, the
	 * one named by its startEvent attribute, else the first one.
	 */
	protected void linkProcess() throws RTXException {
		LinkedProcess linkedProcess = target.getLinkedProcessModel();
		if ("subprocess".equals(target.getType()) && linkedProcess != null) {
			targetStartEvent = linkedProcess.getTargetEvent(getAttribute("startEvent"));
			if (targetStartEvent == null && !linkedProcess.getTargetEvents().isEmpty()) {
				targetStartEvent = (Activity) linkedProcess.getTargetEvents().iterator().next();
			}
		}
	}

	public Activity getSource() {
		return source;
	}

	public Activity getTarget() {
		return target;
	}

	public Activity getTargetStartEvent() {
		return targetStartEvent;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public boolean isDefault() {
		return "true".equals(getAttribute("default"));
	}

	/** The values that select this flow at a literal gateway ("a|b"), or a Groovy expression; or null. */
	public String getCondition() {
		return condition;
	}

	/** The sortNumber attribute, or null. */
	public Double getSortNumber() {
		return NumberUtils.isNumber(getAttribute("sortNumber")) ? new Double(getAttribute("sortNumber")) : null;
	}

	public boolean notifyUsers() {
		return "true".equals(getAttribute("embeddedNotification")) || "true".equals(getAttribute("mailNotification"))
				|| "true".equals(getAttribute("customNotification"));
	}

	/** The notification message, or null when the connector has none. */
	public String getNotificationMessage() {
		return notifyUsers() ? StringUtils.defaultIfEmpty(getAttribute("notificationMessage"), null) : null;
	}

	public boolean webNotification() {
		// In a prototype, custom or mail notification is shown on the web, as the lanes do.
		if (isPrototype() && ("true".equals(getAttribute("customNotification")) || "true".equals(getAttribute("mailNotification"))))
			return true;
		return "true".equals(getAttribute("embeddedNotification"));
	}

	public boolean mailNotification() {
		return !isPrototype() && "true".equals(getAttribute("mailNotification"));
	}

	public List getNotificationModuleIds() {
		return notificationModuleIds;
	}

	public String toString() {
		return new StringBuffer(String.valueOf(getName())).append("[id:").append(getId()).append("][").append(source.getId())
				.append(" -> ").append(target.getId()).append(virtual ? "][virtual]" : "]").toString();
	}
}
