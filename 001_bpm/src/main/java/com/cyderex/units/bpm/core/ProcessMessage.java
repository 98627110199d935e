package com.cyderex.units.bpm.core;

import com.cyderex.units.bpm.model.Activity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A message sent to an event (a start message event, or a catch message event that instances
 * wait on), with parameter values; registered recipient instances limit who receives it.
 */
public final class ProcessMessage {

	private final Activity recipientEvent;
	private final ProcessParameters parameters = ProcessParameters.createNew();
	private Set recipientProcessInstanceOids;

	public static ProcessMessage createNew(Activity recipientEvent) {
		return new ProcessMessage(recipientEvent);
	}

	private ProcessMessage(Activity recipientEvent) {
		this.recipientEvent = recipientEvent;
	}

	public void registerRecipientProcessInstanceOid(String processInstanceOid) {
		if (recipientProcessInstanceOids == null) {
			recipientProcessInstanceOids = new LinkedHashSet();
		}
		recipientProcessInstanceOids.add(processInstanceOid);
	}

	public void setParameter(String name, Object value) {
		parameters.set(name, value);
	}

	public Activity getRecipientEvent() {
		return recipientEvent;
	}

	public ProcessParameters getParameters() {
		return parameters;
	}

	/** The recipient instances, or null when none were registered: every waiting instance receives it. */
	public Set getRecipientProcessInstanceOids() {
		return recipientProcessInstanceOids;
	}

	public String toString() {
		return new StringBuffer(String.valueOf(recipientEvent)).append("[recipients:").append(recipientProcessInstanceOids)
				.append("]").append(parameters).toString();
	}
}
