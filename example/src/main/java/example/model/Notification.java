/*
 * Holds a message about one ActivityInstance, addressed to a raw set of users, with a read flag.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's Notification (001_bpm). */
public class Notification {

	private Integer oid;
	private String message;
	/**
	 * A Boolean object, so it can be null as well as true or false; unboxing a null getRead result
	 * throws NullPointerException.
	 */
	private Boolean read;
	private ActivityInstance activityInstance;
	private Set users = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Boolean getRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public ActivityInstance getActivityInstance() {
		return activityInstance;
	}

	public void setActivityInstance(ActivityInstance activityInstance) {
		this.activityInstance = activityInstance;
	}

	public Set getUsers() {
		return users;
	}

	public void setUsers(Set users) {
		this.users = users;
	}
}
