package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's base service: the id, manager and descriptor that the host
 * creates a unit or service with, and its log.
 */
public abstract class AbstractService implements RTXService {

	private final String id;

	private final RTXManager manager;

	private Element descriptor;

	private final String name;

	private final Log log;

	public AbstractService(String id, RTXManager mgr, Element descr) {
		this.id = id;
		this.manager = mgr;
		this.descriptor = descr;
		this.name = descr == null ? id : descr.attributeValue("name", id);
		this.log = LogFactory.getLog(getClass());
	}

	public String getId() {
		return id;
	}

	public RTXManager getManager() {
		return manager;
	}

	public Element getDescriptor() {
		return descriptor;
	}

	/** Lets go of the descriptor once the service has read it: getDescriptor gives null from then on. */
	public void clearDescriptorField() {
		descriptor = null;
	}

	/** The descriptor's name attribute, or the id. */
	public String getName() {
		return name;
	}

	public Log getLog() {
		return log;
	}

	public void logTrace(String message) {
		log.trace(prefix(message));
	}

	public void logDebug(String message) {
		log.debug(prefix(message));
	}

	public void logInfo(String message) {
		log.info(prefix(message));
	}

	public void logWarning(String message) {
		log.warn(prefix(message));
	}

	public void logError(String message, Throwable t) {
		log.error(prefix(message), t);
	}

	/** The value's text, cut to maxLen characters. */
	public String computeLogMessage(Object value, int maxLen) {
		String s = String.valueOf(value);
		return s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
	}

	/**
	 * Logs, at debug level, the keys of the entity's objects (a collection, or the values of a
	 * map) that an operation dealt with.
	 */
	public void logOIDs(String label, Object objects, String entityId, Map context, RTXService service)
			throws RTXException {
		if (log.isDebugEnabled()) {
			ModelService ms = getManager().getModelService();
			Object[] beans = (objects instanceof Map ? ((Map) objects).values() : (Collection) objects).toArray();
			List keys = BeanHelper.toArrays(ms.toFieldNames(ms.getKeyAttributeIds(entityId)), beans, service);
			logDebug(label + " " + entityId + " keys: " + Arrays.deepToString(keys.toArray()));
		}
	}

	/** Starts an auto-load service; the manager calls it once the service is created. */
	public void start() throws RTXException {
	}

	/** Stops an auto-load service; the manager calls it when it stops. */
	public void stop(Map context) {
	}

	/** The prefix of this service's log messages. */
	protected String getLogQualifier() {
		return LogHelper.getQualifier();
	}

	public void dispose() {
	}

	private String prefix(String message) {
		return "[" + id + "] " + message;
	}
}
