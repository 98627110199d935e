/*
 * Holds one value of a ParameterType, kept as a String, with a timestamp, a current flag, and
 * links to the process instance and activity instance it belongs to.
 */
package example.model;

/** The engine's ParameterInstance (001_bpm). */
public class ParameterInstance {

	private Integer oid;
	/**
	 * Kept as text whatever the parameter type's own type field says; any conversion is left to
	 * callers.
	 */
	private String value;
	/**
	 * A Boolean object, so null is possible besides true and false.
	 */
	private Boolean current;
	private java.sql.Timestamp timestamp;
	private ParameterType parameterType;
	private ProcessInstance processInstance;
	private ActivityInstance activityInstance;

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getCurrent() {
		return current;
	}

	public void setCurrent(Boolean current) {
		this.current = current;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(java.sql.Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ActivityInstance getActivityInstance() {
		return activityInstance;
	}

	public void setActivityInstance(ActivityInstance activityInstance) {
		this.activityInstance = activityInstance;
	}
}
