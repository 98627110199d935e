package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's mark of a unit that takes part in a transaction: the host
 * tells it that a transaction runs before it executes.
 */
public interface RTXTransactionAware {

	void inTransaction(Map operationContext, Map sessionContext) throws RTXException;
}
