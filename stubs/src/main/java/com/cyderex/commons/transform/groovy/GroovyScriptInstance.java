package com.cyderex.commons.transform.groovy;

import groovy.lang.Script;

import java.util.Map;

/**
 * Stand-in for the maker's instance of a Groovy script: its inputs and properties are variables
 * of its binding; what it assigns to the variable "outputs" (a map) are its outputs.
 */
public class GroovyScriptInstance {

	private final Script script;

	GroovyScriptInstance(Script script) {
		this.script = script;
	}

	public void setInput(String name, Object value) {
		script.getBinding().setVariable(name, value);
	}

	public void setProperty(String name, Object value) {
		script.getBinding().setVariable(name, value);
	}

	/** Runs the script; returns the value of its last statement. */
	public Object run() {
		return script.run();
	}

	/** The map the script assigned to "outputs"; null when it assigned none. */
	public Map getOutputs() {
		return script.getBinding().hasVariable("outputs") ? (Map) script.getBinding().getVariable("outputs") : null;
	}
}
