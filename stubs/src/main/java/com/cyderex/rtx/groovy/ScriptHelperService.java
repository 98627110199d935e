package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's script helper, served as "_scriptHelper": what the scripts of
 * the application are compiled with, its script libraries and the adapter of script
 * parameters. The stand-in's application has neither: both are null.
 */
public class ScriptHelperService extends AbstractService {

	public ScriptHelperService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	public IGroovyLibraryProvider getLibraryProvider() {
		return null;
	}

	public Object getParameterAdapter() {
		return null;
	}
}
