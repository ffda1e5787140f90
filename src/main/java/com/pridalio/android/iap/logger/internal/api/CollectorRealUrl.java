package com.pridalio.android.iap.logger.internal.api;

import android.support.annotation.NonNull;

/**
 * The collector address. The base address is a setting with no default: until it is set, sending
 * fails like an unreachable network and the logs are stored.
 */
public class CollectorRealUrl extends CollectorUrl {
	private static volatile String sBaseUrl;

	/**
	 * Sets the collector base address, e.g. "http://127.0.0.1:8080"; a trailing slash is dropped.
	 */
	public static void setBaseUrl(String baseUrl) {
		sBaseUrl = baseUrl != null && baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	@NonNull
	@Override
	String getApiBaseUrl() {
		return String.valueOf(sBaseUrl);
	}
}
