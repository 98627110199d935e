/*
 * Holds a titled file attached by a User at a timestamp, with the raw set of process instances it
 * belongs to; getters hand out the stored objects and setters replace them without copying.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's Attachment (001_bpm). */
public class Attachment {

	private Integer oid;
	private String title;
	private String file;
	private java.sql.Timestamp timestamp;
	private User user;
	/**
	 * Starts empty, so additions need no null check; replacing it with null through
	 * setProcessInstances removes that guarantee.
	 */
	private Set processInstances = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(java.sql.Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Set getProcessInstances() {
		return processInstances;
	}

	public void setProcessInstances(Set processInstances) {
		this.processInstances = processInstances;
	}
}
