package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's mark of a unit that opens and closes a sub-context (a module
 * instance).
 */
public interface RTXSubContextAwareService {

	void openSubContext(Map localContext, Map sessionContext) throws RTXException;

	void closeSubContext(Map localContext, Map sessionContext) throws RTXException;
}
