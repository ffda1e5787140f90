/*
 * Reads the collector's JSON reply: header fields give overall success, code and message, and
 * body.data.resultList gives one LoggingResult per entry. The whole document is parsed in the
 * constructor, so malformed text fails there with JSONException, while missing keys fail later in
 * the accessor that needs them.
 */
package com.pridalio.android.iap.logger.internal.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoggingResponseBody {
	private static final String IS_SUCCESSFUL_KEY = "isSuccessful";
	private static final String RESULT_CODE_KEY = "resultCode";
	private static final String RESULT_MESSAGE_KEY = "resultMessage";
	private static final String HEADER_KEY = "header";
	private static final String DATA_KEY = "data";
	private static final String BODY_KEY = "body";
	private static final String RESULT_LIST_KEY = "resultList";
	
	private final JSONObject mJsonObject;
	
	public LoggingResponseBody(@NonNull String jsonString) throws JSONException {
		mJsonObject = new JSONObject(jsonString);
	}

	/**
	 * Built on first header access and reused by isSuccessful, getCode and getMessage.
	 */
	private Header mHeader;
	
	public boolean isSuccessful() throws JSONException {
		return this.getHeader().isSuccessful();
	}

	public int getCode() throws JSONException {
		return this.getHeader().getResultCode();
	}

	@Nullable
	public String getMessage() throws JSONException {
		return this.getHeader().getResultMessage();
	}

	@NonNull
	private Header getHeader() throws JSONException {
		if (mHeader == null) {
			mHeader = new Header(mJsonObject.getJSONObject(HEADER_KEY));
		}
		
		return mHeader;
	}
	
	@Nullable
	public List<LoggingResult> getResults() throws JSONException {
		List<LoggingResult> results = null;
		
		// getJSONObject and getJSONArray throw JSONException when a key is absent, so a missing
		// body, data or resultList surfaces as an exception.
		JSONObject body = this.mJsonObject.getJSONObject(BODY_KEY);
		if (body != null) {
			JSONObject data = body.getJSONObject(DATA_KEY);
			if (data != null) {
				JSONArray resultList = data.getJSONArray(RESULT_LIST_KEY);
				// An empty resultList returns null, not an empty list, so callers must handle
				// null.
				if (resultList != null && resultList.length() > 0) {
					results = new ArrayList<LoggingResult>();
					for (int i=0; i<resultList.length(); i++) {
						results.add(new LoggingResult(resultList.getJSONObject(i)));
					}
				}
			}
		}
		
		return results;
	}
	
	private static final class Header {
		
		private final JSONObject mJsonObject;
		
		private Header(@NonNull JSONObject jsonObject) {
			mJsonObject = jsonObject;
		}
		
		private boolean isSuccessful() throws JSONException {
			// Each getter reads its key on every call, and the org.json getters coerce compatible
			// values, for example the string "true" to true or "200" to 200.
			return mJsonObject.getBoolean(IS_SUCCESSFUL_KEY);
		}
		
		private int getResultCode() throws JSONException {
			return mJsonObject.getInt(RESULT_CODE_KEY);
		}
	
		@Nullable
		private String getResultMessage() throws JSONException {
			return mJsonObject.getString(RESULT_MESSAGE_KEY);
		}
		
	}
}
