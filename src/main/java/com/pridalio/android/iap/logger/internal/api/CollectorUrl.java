/*
 * Builds the collector's logging URL from a subclass-supplied base; newUrl always returns
 * CollectorRealUrl.
 */
package com.pridalio.android.iap.logger.internal.api;

import android.support.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class CollectorUrl {
	@NonNull
	public URL getLoggingUrl(@NonNull String version) throws MalformedURLException {
		// With version "v2", this yields "<base>/v2/log".
		String url = String.format("%s/%s/log", this.getApiBaseUrl(), version);
		return new URL(url);
	}
	
	@NonNull
	abstract String getApiBaseUrl();
	
	@NonNull
	public static CollectorUrl newUrl() {
		return new CollectorRealUrl();
	}
	
}
