package com.cyderex.rtx.ws;

import java.util.List;

/**
 * Stand-in for the runtime host's view of a unit that reads SOAP headers.
 */
public interface SoapAwareService {

	List<SoapHeader> getSoapHeaders();
}
