/*
 * Holds one activity type of a process as a mutable bean: scalar fields, a link to its Process,
 * and four raw sets of related objects. Each getter returns the stored reference itself, and each
 * setter replaces that reference without copying or checking it, so a caller that changes a
 * returned set changes this object. Nothing here keeps the other side of a link in step, so when
 * process is set or a SequenceFlow is added, updating the matching Process or SequenceFlow is left
 * to the caller.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's ActivityType (001_bpm). */
public class ActivityType {

	private Integer oid;
	private String typeId;
	private String code;
	private String name;
	private String defaultInstanceName;
	private String execution;
	private String type;
	private String description;
	private Double sortNumber;
	private String uuid;
	private Process process;
	/**
	 * The four sets start empty rather than null, so callers can add to them at once; they are
	 * raw, so any element type is accepted.
	 */
	private Set groups = new HashSet();
	private Set activityInstances = new HashSet();
	private Set nextSequenceFlows = new HashSet();
	private Set previousSequenceFlows = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultInstanceName() {
		return defaultInstanceName;
	}

	public void setDefaultInstanceName(String defaultInstanceName) {
		this.defaultInstanceName = defaultInstanceName;
	}

	public String getExecution() {
		return execution;
	}

	public void setExecution(String execution) {
		this.execution = execution;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(Double sortNumber) {
		this.sortNumber = sortNumber;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Set getGroups() {
		return groups;
	}

	/**
	 * Passing null here makes getGroups return null, and the empty-set default is lost.
	 */
	public void setGroups(Set groups) {
		this.groups = groups;
	}

	public Set getActivityInstances() {
		return activityInstances;
	}

	public void setActivityInstances(Set activityInstances) {
		this.activityInstances = activityInstances;
	}

	public Set getNextSequenceFlows() {
		return nextSequenceFlows;
	}

	public void setNextSequenceFlows(Set nextSequenceFlows) {
		this.nextSequenceFlows = nextSequenceFlows;
	}

	public Set getPreviousSequenceFlows() {
		return previousSequenceFlows;
	}

	public void setPreviousSequenceFlows(Set previousSequenceFlows) {
		this.previousSequenceFlows = previousSequenceFlows;
	}
}
