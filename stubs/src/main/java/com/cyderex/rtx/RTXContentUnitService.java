package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's content unit: execute computes the unit's bean for a page,
 * computeParameterValue one of its output parameters.
 */
public interface RTXContentUnitService extends RTXService {

	Object execute(Map pageContext, Map sessionContext) throws RTXException;

	Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException;

	void dispose();
}
