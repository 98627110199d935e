/*
 * Pairs a name with a timestamp in a mutable bean; unlike the other beans here it has no oid.
 */
package example.model;

/** The engine's Lock (001_bpm). */
public class Lock {

	private String name;
	private java.sql.Timestamp timestamp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(java.sql.Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}
