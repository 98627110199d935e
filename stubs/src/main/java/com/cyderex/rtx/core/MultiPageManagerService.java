package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's multi-page manager (service "_multiPageManager"): the stack of
 * page shells that module instances push on entering and pop on leaving, kept in the session.
 */
public class MultiPageManagerService extends AbstractService {

	private static final String SHELLS = "com.cyderex.rtx.SHELLS";

	public MultiPageManagerService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** The shells of the session, innermost last. */
	public List getShells(Map sessionContext) {
		List shells = (List) sessionContext.get(SHELLS);
		if (shells == null) {
			shells = new ArrayList();
			sessionContext.put(SHELLS, shells);
		}
		return shells;
	}

	public void pushShell(ScopedId shellId, Map localContext, Map sessionContext) {
		getShells(sessionContext).add(shellId);
	}

	/** Pops the shell and those pushed after it. */
	public void popShell(ScopedId shellId, ScopedId subContextId, ModuleContext mc, Map localContext, Map sessionContext) {
		List shells = getShells(sessionContext);
		int i = shells.lastIndexOf(shellId);
		if (i >= 0) {
			shells.subList(i, shells.size()).clear();
		}
	}
}
