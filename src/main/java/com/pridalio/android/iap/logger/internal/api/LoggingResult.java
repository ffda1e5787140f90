package com.pridalio.android.iap.logger.internal.api;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * One entry of the collector's result list.
 */
public class LoggingResult {
	private final JSONObject mJsonObject;

	public LoggingResult(@NonNull JSONObject jsonObject) {
		mJsonObject = jsonObject;
	}
}
