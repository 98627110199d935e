package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's mark of a unit that decides whether the user may reach it: the
 * host asks it before running it.
 */
public interface RTXAccessAware {

	boolean isAccessible(Map localContext, Map sessionContext) throws RTXException;
}
