package com.cyderex.units.bpm.model;

import org.dom4j.Element;

/**
 * A measured variable of a process: the time between a Start measurement and its Stop measurement,
 * each on an activity (the element holding it) and taken when that activity reaches a status.
 */
public class MeasurementVariable {

	public final String name;
	public final String sourceUUID;
	public final String sourceStatus;
	public final String targetUUID;
	public final String targetStatus;

	public MeasurementVariable(Element startMeasurement, Element stopMeasurement, Process process) {
		String root = process.getProjectUUID() + ".";
		this.name = stopMeasurement.attributeValue("name", startMeasurement.attributeValue("name"));
		this.sourceUUID = root + startMeasurement.getParent().attributeValue("uuid");
		this.sourceStatus = startMeasurement.attributeValue("status");
		this.targetUUID = root + stopMeasurement.getParent().attributeValue("uuid");
		this.targetStatus = stopMeasurement.attributeValue("status");
	}

	public String toString() {
		return name + "[" + sourceUUID + ":" + sourceStatus + " -> " + targetUUID + ":" + targetStatus + "]";
	}
}
