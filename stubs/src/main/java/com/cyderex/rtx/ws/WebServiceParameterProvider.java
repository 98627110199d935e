package com.cyderex.rtx.ws;

import java.util.List;

/**
 * Stand-in for the runtime host's view of a web-service unit's message parameters.
 */
public interface WebServiceParameterProvider {

	List<Header> getHeaders();

	List<QueryStringParameter> getQueryStringParameter();

	List<BodyParameter> getBodyParameters();

	List<FormDataParameter> getFormDataParameters();
}
