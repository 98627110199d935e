/*
 * Holds one run of a Process: a name, a status string, four lifecycle timestamps, links to its
 * Process and parent instance, and raw sets of activity instances, parameter values, notes,
 * attachments and sub-process instances. Getters return the stored objects and setters replace
 * them without copying, so a set read from a getter is changed in place. Nothing ties status to
 * the timestamps, or parent to subprocessInstances, so code that moves an instance between states
 * or nests it sets each side itself.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's ProcessInstance (001_bpm). */
public class ProcessInstance {

	private Integer oid;
	private String name;
	private String status;
	/**
	 * Each of the four timestamps stays null until set, so a null one only means it was never
	 * recorded on this object.
	 */
	private java.sql.Timestamp activeTimestamp;
	private java.sql.Timestamp completedTimestamp;
	private java.sql.Timestamp abortedTimestamp;
	private java.sql.Timestamp cancelledTimestamp;
	/**
	 * An Integer object, so it may be null, as for an instance that was never given an index.
	 */
	private Integer subProcessIndex;
	private Process process;
	private Set activityInstances = new HashSet();
	private Set parameterInstances = new HashSet();
	private Set notes = new HashSet();
	private Set attachments = new HashSet();
	/**
	 * Holds the children; a child's parentProcessInstance is a separate field and is not set by
	 * adding the child here.
	 */
	private Set subprocessInstances = new HashSet();
	/**
	 * Null until set, as for a top-level instance.
	 */
	private ProcessInstance parentProcessInstance;

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public java.sql.Timestamp getActiveTimestamp() {
		return activeTimestamp;
	}

	public void setActiveTimestamp(java.sql.Timestamp activeTimestamp) {
		this.activeTimestamp = activeTimestamp;
	}

	public java.sql.Timestamp getCompletedTimestamp() {
		return completedTimestamp;
	}

	public void setCompletedTimestamp(java.sql.Timestamp completedTimestamp) {
		this.completedTimestamp = completedTimestamp;
	}

	public java.sql.Timestamp getAbortedTimestamp() {
		return abortedTimestamp;
	}

	public void setAbortedTimestamp(java.sql.Timestamp abortedTimestamp) {
		this.abortedTimestamp = abortedTimestamp;
	}

	public java.sql.Timestamp getCancelledTimestamp() {
		return cancelledTimestamp;
	}

	public void setCancelledTimestamp(java.sql.Timestamp cancelledTimestamp) {
		this.cancelledTimestamp = cancelledTimestamp;
	}

	public Integer getSubProcessIndex() {
		return subProcessIndex;
	}

	public void setSubProcessIndex(Integer subProcessIndex) {
		this.subProcessIndex = subProcessIndex;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Set getActivityInstances() {
		return activityInstances;
	}

	public void setActivityInstances(Set activityInstances) {
		this.activityInstances = activityInstances;
	}

	public Set getParameterInstances() {
		return parameterInstances;
	}

	public void setParameterInstances(Set parameterInstances) {
		this.parameterInstances = parameterInstances;
	}

	public Set getNotes() {
		return notes;
	}

	public void setNotes(Set notes) {
		this.notes = notes;
	}

	public Set getAttachments() {
		return attachments;
	}

	public void setAttachments(Set attachments) {
		this.attachments = attachments;
	}

	public Set getSubprocessInstances() {
		return subprocessInstances;
	}

	public void setSubprocessInstances(Set subprocessInstances) {
		this.subprocessInstances = subprocessInstances;
	}

	public ProcessInstance getParentProcessInstance() {
		return parentProcessInstance;
	}

	public void setParentProcessInstance(ProcessInstance parentProcessInstance) {
		this.parentProcessInstance = parentProcessInstance;
	}
}
