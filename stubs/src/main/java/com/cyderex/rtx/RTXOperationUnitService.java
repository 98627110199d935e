package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's operation unit: execute runs it on the operation context and
 * returns its result bean, whose result code chooses the outgoing link.
 */
public interface RTXOperationUnitService extends RTXService {

	Object execute(Map operationContext, Map sessionContext) throws RTXException;
}
