package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import groovy.lang.GroovyClassLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's Groovy helper: the registry of compiled scripts (REGISTRY), which
 * compiles a script's text once, and the class loader scripts are compiled in.
 */
public class GroovyHelper {

	public static final ClassLoader CLASS_LOADER = GroovyHelper.class.getClassLoader();

	public static final GroovyHelper REGISTRY = new GroovyHelper();

	private final Map scripts = new HashMap();

	/**
	 * The compiled script of this text (compiled with Groovy when first asked for). The library
	 * provider and parameter adapter are those of the host's script helper; the stand-in's have
	 * none. A text that does not compile throws Groovy's CompilationFailedException.
	 */
	public GroovyScript getGroovyScript(String text, ClassLoader classLoader, Object libraryProvider)
			throws TransformException {
		return getGroovyScript(text, classLoader, libraryProvider, null);
	}

	public synchronized GroovyScript getGroovyScript(String text, ClassLoader classLoader, Object libraryProvider,
			Object parameterAdapter) throws TransformException {
		GroovyScript script = (GroovyScript) scripts.get(text);
		if (script == null) {
			script = new GroovyScript(new GroovyClassLoader(classLoader).parseClass(text));
			scripts.put(text, script);
		}
		return script;
	}
}
