package com.cyderex.struts.chain;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.net.URL;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's check of the URLs that units call: only http and https URLs
 * to the hosts of the setting "allowedHosts" (comma-separated; by default this machine:
 * 127.0.0.1, localhost, [::1]) pass.
 */
public final class ChainHelper {

	private ChainHelper() {
	}

	public static void checkURL(String url, RTXManager mgr) throws RTXException {
		String hosts = StringUtils.defaultIfEmpty(mgr.getConfiguration().getStringProperty("allowedHosts"),
				"127.0.0.1,localhost,[::1]");
		try {
			URL u = new URL(url);
			if (("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))
					&& Arrays.asList(StringUtils.split(hosts, ", ")).contains(u.getHost().toLowerCase())) {
				return;
			}
		} catch (Exception e) {
			throw new RTXException("Invalid URL " + url, e);
		}
		throw new RTXException("URL not allowed: " + url);
	}
}
