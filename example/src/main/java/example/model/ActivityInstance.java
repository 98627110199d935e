/*
 * Holds one activity instance as a plain bean: its key, name and status, a timestamp for each
 * state it can reach, the process instance, type, user and group it belongs to, and sets of linked
 * objects. Every getter and setter reads or writes its field directly with no checks, so whatever
 * fills the bean can set fields in any order and leave any of them null.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's ActivityInstance (001_bpm). */
public class ActivityInstance {

	/**
	 * A wrapper Integer, so the key stays null until it is set.
	 */
	private Integer oid;
	private String name;
	private String status;
	/**
	 * Each timestamp stays null until set, and nothing here ties the timestamps to the status or
	 * orders them against each other.
	 */
	private java.sql.Timestamp readyTimestamp;
	private java.sql.Timestamp activeTimestamp;
	private java.sql.Timestamp completedTimestamp;
	private java.sql.Timestamp abortedTimestamp;
	private java.sql.Timestamp cancelledTimestamp;
	private java.sql.Timestamp lastTimestamp;
	private String context;
	/**
	 * A Boolean rather than a boolean, so besides true and false it can be null when never set.
	 */
	private Boolean rollbackable;
	private ProcessInstance processInstance;
	private ActivityType activityType;
	private User user;
	private Group group;
	/**
	 * Each set starts empty, so its getter returns an empty set rather than null until a setter
	 * replaces it; a setter may still store null.
	 */
	private Set candidateUsers = new HashSet();
	/**
	 * The instances that follow and precede this one are kept in two separate sets, and nothing
	 * here updates the other instance's sets when one of them changes.
	 */
	private Set nextActivityInstances = new HashSet();
	private Set previousActivityInstances = new HashSet();
	private Set notes = new HashSet();
	private Set nextNotes = new HashSet();
	private Set notifications = new HashSet();
	private Set parameterInstances = new HashSet();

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

	public java.sql.Timestamp getReadyTimestamp() {
		return readyTimestamp;
	}

	public void setReadyTimestamp(java.sql.Timestamp readyTimestamp) {
		this.readyTimestamp = readyTimestamp;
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

	public java.sql.Timestamp getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(java.sql.Timestamp lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public Boolean getRollbackable() {
		return rollbackable;
	}

	public void setRollbackable(Boolean rollbackable) {
		this.rollbackable = rollbackable;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * Returns the held set itself, so adding to or removing from it changes this instance.
	 */
	public Set getCandidateUsers() {
		return candidateUsers;
	}

	/**
	 * Stores the given set itself, not a copy, so later changes the caller makes to that set show
	 * through getCandidateUsers.
	 */
	public void setCandidateUsers(Set candidateUsers) {
		this.candidateUsers = candidateUsers;
	}

	public Set getNextActivityInstances() {
		return nextActivityInstances;
	}

	public void setNextActivityInstances(Set nextActivityInstances) {
		this.nextActivityInstances = nextActivityInstances;
	}

	public Set getPreviousActivityInstances() {
		return previousActivityInstances;
	}

	public void setPreviousActivityInstances(Set previousActivityInstances) {
		this.previousActivityInstances = previousActivityInstances;
	}

	public Set getNotes() {
		return notes;
	}

	public void setNotes(Set notes) {
		this.notes = notes;
	}

	public Set getNextNotes() {
		return nextNotes;
	}

	public void setNextNotes(Set nextNotes) {
		this.nextNotes = nextNotes;
	}

	public Set getNotifications() {
		return notifications;
	}

	public void setNotifications(Set notifications) {
		this.notifications = notifications;
	}

	/**
	 * Like the other set getters, returns the held set, not a copy.
	 */
	public Set getParameterInstances() {
		return parameterInstances;
	}

	public void setParameterInstances(Set parameterInstances) {
		this.parameterInstances = parameterInstances;
	}
}
