package com.cyderex.rtx.core;

/**
 * Stand-in for the runtime host's HTTP client settings of one call: connection and socket
 * timeouts (milliseconds, 0 for none), the target host, and Basic or NTLM credentials for it.
 */
public class HttpClientConfiguration {

	/** Builds a configuration. */
	public static class Builder {

		private final HttpClientConfiguration configuration = new HttpClientConfiguration();

		public static Builder newInstance() {
			return new Builder();
		}

		public Builder setTimeout(int timeout) {
			configuration.timeout = timeout;
			return this;
		}

		public Builder setSoTimeout(int soTimeout) {
			configuration.soTimeout = soTimeout;
			return this;
		}

		public Builder setHttps(boolean https) {
			configuration.https = https;
			return this;
		}

		public Builder setHost(String host) {
			configuration.host = host;
			return this;
		}

		public Builder setBasicHttpAuthentication(String username, String password) {
			configuration.username = username;
			configuration.password = password;
			return this;
		}

		public Builder setNTLMHttpAuthentication(String username, String password, String workstation, String domain) {
			setBasicHttpAuthentication(username, password);
			configuration.ntlm = true;
			configuration.workstation = workstation;
			configuration.domain = domain;
			return this;
		}

		public HttpClientConfiguration build() {
			return configuration;
		}
	}

	private int timeout;

	private int soTimeout;

	private boolean https;

	private String host;

	private String username;

	private String password;

	private boolean ntlm;

	private String workstation;

	private String domain;

	public int getTimeout() {
		return timeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public boolean isHttps() {
		return https;
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isNtlm() {
		return ntlm;
	}

	public String getWorkstation() {
		return workstation;
	}

	public String getDomain() {
		return domain;
	}
}
