package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXService;

import java.io.IOException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Stand-in for the runtime host's HTTP client service: executes HTTP methods through
 * commons-httpclient with the timeouts and credentials of a configuration. Credentials are given
 * to the configuration's host only; Basic ones are sent with the first request.
 */
public class HttpClientService {

	private static final HttpClientService INSTANCE = new HttpClientService();

	public static HttpClientService get(RTXService service) {
		return INSTANCE;
	}

	/** Executes the method and returns the HTTP status code; the caller reads and releases the response. */
	public int execute(HttpMethod method, HttpClientConfiguration configuration) throws IOException {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(configuration.getTimeout());
		client.getHttpConnectionManager().getParams().setSoTimeout(configuration.getSoTimeout());
		method.getParams().setSoTimeout(configuration.getSoTimeout());
		if (configuration.getUsername() != null) {
			Credentials credentials = configuration.isNtlm() ? new NTCredentials(configuration.getUsername(),
					configuration.getPassword(), configuration.getWorkstation(), configuration.getDomain())
					: new UsernamePasswordCredentials(configuration.getUsername(), configuration.getPassword());
			client.getState().setCredentials(new AuthScope(configuration.getHost(), AuthScope.ANY_PORT), credentials);
			client.getParams().setAuthenticationPreemptive(!configuration.isNtlm());
		}
		return client.executeMethod(method);
	}
}
