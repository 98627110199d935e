package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's sub-context manager (service "_subContextManager"). The
 * sub-contexts that module instances open are kept in the session, by scoped id, in the order
 * they were opened, each with its values; the rollbacks registered for them likewise. The chain
 * state is what the host keeps of the running operation chain in the local context.
 */
public class SubContextManagerService extends AbstractService {

	private static final String SUB_CONTEXTS = "com.cyderex.rtx.SUB_CONTEXTS";

	private static final String ROLLBACKS = "com.cyderex.rtx.ROLLBACKS";

	private static final String[] CHAIN_STATE_KEYS = { "com.cyderex.rtx.RTXConstants.BROKEN_CHAIN" };

	public SubContextManagerService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** The open sub-contexts of the session: scoped id to values. */
	public Map getSubContexts(Map sessionContext) {
		Map subContexts = (Map) sessionContext.get(SUB_CONTEXTS);
		if (subContexts == null) {
			subContexts = new LinkedHashMap();
			sessionContext.put(SUB_CONTEXTS, subContexts);
		}
		return subContexts;
	}

	public void openSubContext(ScopedId id, Map values, Map localContext, Map sessionContext) {
		getSubContexts(sessionContext).put(id, values == null ? new HashMap() : values);
	}

	public void closeSubContext(ScopedId id, Map localContext, Map sessionContext) {
		getSubContexts(sessionContext).remove(id);
	}

	public void discardAllSubContexts(Map localContext, Map sessionContext) {
		getSubContexts(sessionContext).clear();
	}

	/** Closes the sub-contexts opened by units of the class. */
	public void closeAllCompatibleSubContexts(Class unitClass, Map localContext, Map sessionContext) {
		List ids = new ArrayList(getSubContexts(sessionContext).keySet());
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
			ScopedId id = (ScopedId) iter.next();
			if (unitClass.isInstance(getManager().getService(id.toString()))) {
				closeSubContext(id, localContext, sessionContext);
			}
		}
	}

	public void clearRollbacks(Map localContext, Map sessionContext) {
		sessionContext.remove(ROLLBACKS);
	}

	public Map saveChainState(Map localContext) {
		Map state = new HashMap();
		for (int i = 0; i < CHAIN_STATE_KEYS.length; i++) {
			if (localContext.containsKey(CHAIN_STATE_KEYS[i])) {
				state.put(CHAIN_STATE_KEYS[i], localContext.get(CHAIN_STATE_KEYS[i]));
			}
		}
		return state;
	}

	public void restoreChainState(Map state, Map localContext) {
		for (int i = 0; i < CHAIN_STATE_KEYS.length; i++) {
			localContext.remove(CHAIN_STATE_KEYS[i]);
		}
		localContext.putAll(state);
	}
}
