/*
 * Holds a directed link between two ActivityType objects, from previousActivityType to
 * nextActivityType, with a condition string, a label, a defaultFlow flag and a sortNumber. The
 * matching nextSequenceFlows and previousSequenceFlows sets on ActivityType are not updated by
 * these setters.
 */
package example.model;

/** The engine's SequenceFlow (001_bpm). */
public class SequenceFlow {

	private Integer oid;
	private String condition;
	/**
	 * A Boolean object, so it may be null besides true and false.
	 */
	private Boolean defaultFlow;
	private String label;
	private Double sortNumber;
	private ActivityType previousActivityType;
	private ActivityType nextActivityType;

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Boolean getDefaultFlow() {
		return defaultFlow;
	}

	public void setDefaultFlow(Boolean defaultFlow) {
		this.defaultFlow = defaultFlow;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Double getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(Double sortNumber) {
		this.sortNumber = sortNumber;
	}

	public ActivityType getPreviousActivityType() {
		return previousActivityType;
	}

	public void setPreviousActivityType(ActivityType previousActivityType) {
		this.previousActivityType = previousActivityType;
	}

	public ActivityType getNextActivityType() {
		return nextActivityType;
	}

	public void setNextActivityType(ActivityType nextActivityType) {
		this.nextActivityType = nextActivityType;
	}
}
