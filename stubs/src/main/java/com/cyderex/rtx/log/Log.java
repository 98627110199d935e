package com.cyderex.rtx.log;

/**
 * Stand-in for the runtime host's log: the commons-logging log under the host's name.
 */
public interface Log extends org.apache.commons.logging.Log {
}
