package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the runtime host's output transformer: the value of a query's output computed
 * from the row of the query's values (tuple) and the contexts, given the output, all the
 * query's outputs and the manager.
 */
public abstract class OutputTransformer {

	protected final DataProvider.Output output;

	protected final List outputs;

	protected final RTXManager rtx;

	public OutputTransformer(DataProvider.Output output, List outputs, RTXManager rtx) throws RTXException {
		this.output = output;
		this.outputs = outputs;
		this.rtx = rtx;
	}

	protected abstract Object getValue(Object[] tuple, Map localContext, Map sessionContext) throws RTXException;
}
