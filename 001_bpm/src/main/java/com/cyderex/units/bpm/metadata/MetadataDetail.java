package com.cyderex.units.bpm.metadata;

/**
 * A difference between a process of the model and its metadata in the database, or something a
 * new process depends on. A problem keeps the metadata from being brought up to date.
 */
public class MetadataDetail {

	private final String kind;
	private final String message;
	private final boolean problem;

	public MetadataDetail(String kind, String message, boolean problem) {
		this.kind = kind;
		this.message = message;
		this.problem = problem;
	}

	public boolean isProblem() {
		return problem;
	}

	public String toString() {
		return (problem ? "problem: " : "") + kind + " " + message;
	}
}
