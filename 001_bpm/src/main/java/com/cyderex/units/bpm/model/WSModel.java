package com.cyderex.units.bpm.model;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The web-service view of the process model: whether the REST and SOAP endpoints are on, secure
 * (HTTPS only) or protected (authorized users only), read from the engine descriptor's children
 * EnableREST, SecureREST, ProtectREST, EnableSOAP, SecureSOAP and ProtectSOAP ("true"), and the
 * names by which requests name signals, processes, events and parameters.
 */
public class WSModel {

	public final boolean enableSOAP;
	public final boolean secureSOAP;
	public final boolean protectSOAP;
	public final boolean enableREST;
	public final boolean secureREST;
	public final boolean protectREST;

	private final BPManager bpManager;

	public WSModel(Element descr, BPManager bpManager) throws RTXException {
		this.bpManager = bpManager;
		this.enableSOAP = isTrue(descr, "EnableSOAP");
		this.secureSOAP = isTrue(descr, "SecureSOAP");
		this.protectSOAP = isTrue(descr, "ProtectSOAP");
		this.enableREST = isTrue(descr, "EnableREST");
		this.secureREST = isTrue(descr, "SecureREST");
		this.protectREST = isTrue(descr, "ProtectREST");
	}

	private boolean isTrue(Element descr, String name) throws RTXException {
		return "true".equals(DescriptorHelper.getChildValue(descr, name, false, bpManager));
	}

	/**
	 * The name of a signal, signal parameter, parameter, process or activity in requests: a signal,
	 * process or activity name as a class name, a parameter name as a field name.
	 */
	public String getNormalizedName(Object modelObject) {
		if (modelObject instanceof Signal) {
			return ClassHelper.toValidClassName(((Signal) modelObject).getName());
		} else if (modelObject instanceof Signal.SignalParameter) {
			return ClassHelper.toValidFieldName(((Signal.SignalParameter) modelObject).name);
		} else if (modelObject instanceof Parameter) {
			return ClassHelper.toValidFieldName(((Parameter) modelObject).getName());
		}
		return ClassHelper.toValidClassName(((BPMElement) modelObject).getName());
	}

	/** The signal of this normalized name, or null. */
	public Signal getSignal(String normalizedName) {
		for (Iterator it = bpManager.getBPModel().getSignals().iterator(); it.hasNext();) {
			Signal signal = (Signal) it.next();
			if (getNormalizedName(signal).equals(normalizedName)) {
				return signal;
			}
		}
		return null;
	}

	/** The process of this normalized name and version (blank: a process of no version), or null. */
	public Process getProcess(String processName, String version) {
		for (Iterator it = bpManager.getBPModel().getProcesses().iterator(); it.hasNext();) {
			Process process = (Process) it.next();
			if (getNormalizedName(process).equals(processName)
					&& StringUtils.equals(StringUtils.defaultIfEmpty(version, null), process.getVersionName())) {
				return process;
			}
		}
		return null;
	}

	/**
	 * The event of this normalized name of the process that starts it or that it waits on (start,
	 * start message or catch message event), or null.
	 */
	public Activity getActivity(String processName, String eventName, String version) {
		Process process = getProcess(processName, version);
		for (Iterator it = process == null ? null : process.getActivities().iterator(); it != null && it.hasNext();) {
			Activity activity = (Activity) it.next();
			String type = activity.getType();
			if (("startevent".equals(type) || "startmessage".equals(type) || "catchmessage".equals(type))
					&& getNormalizedName(activity).equals(eventName)) {
				return activity;
			}
		}
		return null;
	}
}
