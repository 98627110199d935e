package com.cyderex.units.bpm.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A signal of a signal file (root Signal with uuid, name = the file name, and Parameter children
 * with name and type), and the activities that receive it.
 */
public class Signal {

	/** The signal of the activities whose signal is not in the model. */
	public static Signal BLANK = new Signal(DocumentHelper.createElement("Signal").addAttribute("uuid", "BLANK_SIGNAL")
			.addAttribute("name", "BLANK"));

	/** A parameter of the signal; its type is a WebML type. */
	public static class SignalParameter {
		public final String name;
		public final String type;

		SignalParameter(Element element) {
			this.name = element.attributeValue("name");
			this.type = BPModel.getWebMLType(element.attributeValue("type", "string"));
		}

		public String toString() {
			return name + "[type:" + type + "]";
		}
	}

	private final String uuid;
	private final String name;
	private final Map parameters = new LinkedHashMap();
	private final Set recipients = new LinkedHashSet();

	public Signal(Element root) {
		this.uuid = root.attributeValue("uuid");
		this.name = root.attributeValue("name");
		for (Iterator it = root.elementIterator("Parameter"); it.hasNext();) {
			SignalParameter sp = new SignalParameter((Element) it.next());
			parameters.put(sp.name, sp);
		}
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public Collection getParameters() {
		return Collections.unmodifiableCollection(parameters.values());
	}

	public SignalParameter getParameter(String name) {
		return (SignalParameter) parameters.get(name);
	}

	public void registerRecipientActivity(Activity activity) {
		recipients.add(activity);
	}

	public Collection getRecipientActivities() {
		return Collections.unmodifiableSet(recipients);
	}

	public String toString() {
		return new StringBuffer(String.valueOf(name)).append("[uuid:").append(uuid).append("]").toString();
	}
}
