package com.cyderex.ws.wsdl;

import java.util.List;

/**
 * Stand-in for the host library's WSDL message: the parameters (parts) of an operation's input
 * or output.
 */
public class WsdlMessage {

	private final List<WsdlParameter> parameters;

	public WsdlMessage(List<WsdlParameter> parameters) {
		this.parameters = parameters;
	}

	public List<WsdlParameter> getParameters() {
		return parameters;
	}
}
