package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Stand-in for the maker's compiled Groovy script, of which each run takes a new instance.
 */
public class GroovyScript {

	private final Class scriptClass;

	GroovyScript(Class scriptClass) {
		this.scriptClass = scriptClass;
	}

	/** The inputs the script declares: none, the stand-in's scripts take theirs from the caller. */
	public String[] getDeclaredInputs() {
		return new String[0];
	}

	public GroovyScriptInstance newInstance() {
		return new GroovyScriptInstance(InvokerHelper.createScript(scriptClass, new Binding()));
	}
}
