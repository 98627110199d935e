/*
 * Compiles a Groovy script when the service is built and runs it to produce a ScriptUnitBean for
 * each request. The script comes from a resource file named by the Script element's path
 * attribute, or else from that element's inline text. Both execute and computeParameterValue go
 * through getUnitBean, which caches the bean in the local context under "_" plus the service id.
 * createUnitBean creates a fresh script instance and binds inputs, contexts, properties and two
 * callback closures to it. It then runs the instance, stores either its outputs or its return
 * value, and commits or rolls back the database sessions tracked by ScriptDBAccess.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.utility.rtx.beans.ScriptUnitBean;

import groovy.lang.Closure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.dom4j.Element;

public class ScriptUnitService extends AbstractService implements
		RTXOperationUnitService, RTXCachedContentUnitService,
		RTXTransactionAware {

	/**
	 * Compiled once in the constructor; each createUnitBean call takes a new instance from it, so
	 * script state is not carried between runs.
	 */
	private GroovyScript script;

	/**
	 * Holds either the String input names the script declares or the ScriptInput elements of the
	 * descriptor; createUnitBean branches on the element type.
	 */
	private List inputs;

	/**
	 * Built from the Property elements, mapping name to value, then wrapped as unmodifiable; if
	 * two elements share a name, the later one wins.
	 */
	private Map properties;

	/**
	 * When set, getUnitBean delegates to a service freshly created from the descriptor instead of
	 * using this instance's compiled script and cache.
	 */
	private boolean debugMode;

	public ScriptUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);

		ModelService ms = (ModelService) mgr.getService("_model",
				ModelService.class);

		ScriptHelperService scriptHelper = (ScriptHelperService) mgr
				.getService("_scriptHelper", ScriptHelperService.class);

		Element scriptElement = DescriptorHelper.getChild(descr, "Script",
				true, this);
		// A non-blank path selects the file branch; otherwise the element's own text is the
		// script.
		String scriptPath = scriptElement.valueOf("@path");
		String scriptText = null;

		if (!StringUtils.isBlank(scriptPath)) {
			InputStream inStream = null;
			try {
				inStream = mgr.getResourceStream(scriptPath);
				// A missing resource becomes an RTXException; the finally block still runs, and
				// closeQuietly accepts the null stream.
				if (inStream == null) {
					throw new RTXException("Could not find file: " + scriptPath);
				}

				String encoding = scriptElement.valueOf("@encoding");
				// A blank encoding attribute falls back to the model's default file encoding.
				if (StringUtils.isBlank(encoding)) {
					encoding = ms.getDefaultFileEncoding();
				}

				scriptText = IOUtils.toString(inStream, encoding);
				script = GroovyHelper.REGISTRY.getGroovyScript(scriptText,
						GroovyHelper.CLASS_LOADER, scriptHelper
								.getLibraryProvider(), scriptHelper
								.getParameterAdapter());
			} catch (CompilationFailedException e) {
				logError("Unable to parse script", e);
				throw new RTXException(e);
			} catch (IOException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			} catch (TransformException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} else {
			scriptText = scriptElement.getText();
			try {
				script = GroovyHelper.REGISTRY.getGroovyScript(scriptText,
						GroovyHelper.CLASS_LOADER, scriptHelper
								.getLibraryProvider(), scriptHelper
								.getParameterAdapter());
			} catch (CompilationFailedException e) {
				logError("Unable to parse script", e);
				throw new RTXException(e);
			} catch (TransformException e) {
				logError("Unable to read script file", e);
				throw new RTXException(e);
			}
		}

		// Inputs declared by the script take precedence, and any ScriptInput elements are ignored
		// in that case.
		List templateInputs = Arrays.asList(script.getDeclaredInputs());
		if (!templateInputs.isEmpty()) {
			inputs = templateInputs;
		} else {
			inputs = descr.elements("ScriptInput");
		}

		List propElems = descr.elements("Property");
		properties = new HashMap(propElems.size());
		for (Iterator i = propElems.iterator(); i.hasNext();) {
			Element propElem = (Element) i.next();
			properties.put(propElem.valueOf("@name"), propElem
					.valueOf("@value"));
		}
		properties = MapUtils.unmodifiableMap(properties);

		// Only the exact string "true" enables debug mode; "TRUE", a blank value or an absent
		// property leave it off.
		debugMode = "true".equals(getManager().getModelService()
				.getProjectProperty("script.debug"));
	}

	public void inTransaction(Map operationContext, Map sessionContext)
			throws RTXException {
	}

	/**
	 * @exclude
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {
		// Builds or reuses the bean exactly as execute does, then reads the named property from it
		// through BeanHelper.
		Object unitBean = getUnitBean(pageContext, sessionContext);
		return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
	}

	/**
	 * @exclude
	 */
	public Object execute(Map localContext, Map sessionContext)
			throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}

	protected Object getUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		Object unitBean;

		if (debugMode) {
			// Setting debugMode to false on the new service sends its call down the caching branch
			// rather than delegating again without end.
			ScriptUnitService service = (ScriptUnitService) getManager()
					.getServiceProvider().createServiceFromDescr(getId());
			service.debugMode = false;
			unitBean = service.getUnitBean(localContext, sessionContext);
		} else {
			// The cache key is "_" plus the id, so a service with id s1 stores its bean under
			// "_s1".
			unitBean = localContext.get("_" + getId());

			// A new bean is built when none is cached or when the context marks an operation in
			// progress.
			if (unitBean == null
					|| Boolean.TRUE.equals(localContext
							.get("com.cyderex.rtx.IN_OPERATION"))) {
				unitBean = createUnitBean(localContext, sessionContext);
			} else {
				// A cached object that is not a ScriptUnitBean is reused unchanged.
				if (unitBean instanceof ScriptUnitBean) {
					if (((ScriptUnitBean) unitBean).isRecomputeUnitBean()) {
						unitBean = createUnitBean(localContext, sessionContext);
					}
				}
			}

			// The bean is written back even when reused, so the key always holds the latest bean.
			localContext.put("_" + getId(), unitBean);
		}

		return unitBean;
	}

	public Object createUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		final ScriptUnitBean bean = new ScriptUnitBean();
		// The result code starts as success and changes only through the setResultCode closure, an
		// "error" output, or a caught failure.
		bean.setResultCode("success");

		// With no script, the bean is returned with the success code and no result.
		if (script != null) {
			try {
				GroovyScriptInstance groovyObj = script.newInstance();

				Object inputObj;
				for (Iterator i = inputs.iterator(); i.hasNext();) {
					inputObj = i.next();

					String name = "";
					Object value = null;
					// For an element, the value is read from the context key in @id and bound
					// under @name. For a name such as count on service s1, the key is "s1.count".
					if (inputObj instanceof Element) {
						Element input = (Element) inputObj;
						value = localContext.get(input.valueOf("@id"));
						name = input.valueOf("@name");
					} else {
						name = (String) inputObj;
						value = localContext.get(getId() + "." + name);
					}

					if (getLog().isTraceEnabled()) {
						if (value == null) {
							logTrace(name + "=null");
						} else {
							logTrace(name + "="
									+ computeLogMessage(value, 300));
						}
					}

					groovyObj.setInput(name, value);
				}

				// These property names are the variables the script can use to reach the contexts,
				// the descriptor properties, the manager, the logger and this service.
				groovyObj.setProperty("localContext", localContext);
				groovyObj.setProperty("sessionContext", sessionContext);
				groovyObj.setProperty("properties", properties);
				groovyObj.setProperty("rtx", getManager());
				groovyObj.setProperty("log", getLog());

				groovyObj.setProperty("service", this);

				// The closure ignores its argument and only sets the flag, so the next getUnitBean
				// call rebuilds the bean instead of reusing it.
				Closure recomputeUnitBean = new Closure(script) {
					public void doCall(Object value) {
						bean.setRecomputeUnitBean(true);
					}
				};

				groovyObj.setProperty("recomputeUnitBean", recomputeUnitBean);

				Closure setResultCode = new Closure(script) {
					public void doCall(Object value) {
						// Blank values are ignored, so the script cannot clear the result code.
						String resultCode = BeanHelper.asString(value);
						if (!StringUtils.isBlank(resultCode)) {
							bean.setResultCode(resultCode);
						}
					}
				};
				groovyObj.setProperty("setResultCode", setResultCode);

				boolean inTransaction = Boolean.TRUE.equals(localContext
						.get("com.cyderex.rtx.IN_TRANSACTION"));
				// The transaction flag from the context is passed to ScriptDBAccess together with
				// the script instance.
				ScriptDBAccess dbAccess = new ScriptDBAccess(groovyObj,
						inTransaction, this, localContext);
				try {
					Object result = groovyObj.run();

					Map outputs = groovyObj.getOutputs();
					// When outputs exist, the whole map becomes the result, and a resultCode
					// output of exactly "error" overrides the code. Any other resultCode output
					// leaves it unchanged.
					if (outputs != null) {
						Object value = outputs.get("resultCode");
						if ("error".equals(value)) {
							bean.setResultCode("error");
						}

						bean.setResult(outputs);
					} else {
						bean.setResult(result);
					}

					if (getLog().isTraceEnabled()) {
						if (outputs != null) {
							for (Iterator i = outputs.entrySet().iterator(); i
									.hasNext();) {
								Map.Entry entry = (Map.Entry) i.next();
								LogHelper.logTrace("result." + entry.getKey()
										+ "=", entry.getValue(), this);
							}
						} else {
							LogHelper.logTrace("result=", result, this);
						}
					}

					// Commit happens only after the result has been stored and traced. Any
					// Throwable, including one from the commit itself, rolls back the sessions and
					// is rethrown to the outer catch.
					dbAccess.commitAndClosePendingSessions();
				} catch (Throwable e) {
					dbAccess.rollbackAndClosePendingSessions();
					throw e;
				}
			} catch (Throwable e) {
				// The failure is logged and turned into an error code instead of being thrown, so
				// callers see it only through the bean. A result set before the failure stays in
				// place.
				logError("Unable to execute the script", e);
				bean.setResultCode("error");
			}
		}

		return bean;
	}

	public void dispose() {
	}

}
