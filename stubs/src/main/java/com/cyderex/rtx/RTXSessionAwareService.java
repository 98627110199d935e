package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's view of a unit that may keep state in the session.
 */
public interface RTXSessionAwareService {

	boolean isStateful() throws RTXException;
}
