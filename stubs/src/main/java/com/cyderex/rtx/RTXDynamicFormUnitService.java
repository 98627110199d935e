package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's type of a unit that may or may not be a form unit, as its
 * descriptor says.
 */
public interface RTXDynamicFormUnitService extends RTXFormUnitService {

	/** The form values of the unit among the request's parameters. */
	Map extractRequestedServerFormValues(Map requestParameters);

	/** The form values of the unit in the form bean. */
	Map extractCurrentServerFormValues(RTXFormBean formBean);

	boolean isFormBased();

	boolean isFormBasedParameter(String parameterName);
}
