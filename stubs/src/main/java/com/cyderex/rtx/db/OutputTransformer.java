package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the runtime host's output transformer: the class that a query's Output names
 * (attribute "transformer") and that gives the output's value of each row, from the row's values
 * (the tuple, by the outputs' index) and the contexts.
 */
public abstract class OutputTransformer {

	protected final DataProvider.Output output;

	/** All outputs of the query, this one among them. */
	protected final List outputs;

	protected final RTXManager rtx;

	protected OutputTransformer(DataProvider.Output output, List outputs, RTXManager rtx) {
		this.output = output;
		this.outputs = outputs;
		this.rtx = rtx;
	}

	protected abstract Object getValue(Object[] tuple, Map localContext, Map sessionContext) throws RTXException;
}
