/*
 * Posts batches of LogData to the collector as one JSON array per request, sent to the versioned
 * logging URL from CollectorUrl. Callers create an instance with newApi and must invoke call off
 * the main thread.
 */
package com.pridalio.android.iap.logger.internal.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.milevo.mobill.net.HttpMethod;
import com.pridalio.android.iap.http.DefaultHttpRequest;
import com.pridalio.android.iap.http.HttpClient;
import com.pridalio.android.iap.http.HttpRequest;
import com.pridalio.android.iap.http.HttpResponse;
import com.pridalio.android.iap.logger.internal.log.LogData;
import com.pridalio.android.iap.util.Json;
import com.pridalio.android.iap.util.Validate;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class LoggingApi {
	/**
	 * Both timeouts are handed unchanged to the request builder on every call.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 5000;
	private final String mVersion;
	private final CollectorUrl mUrl;
	
	private LoggingApi(@NonNull String version) {
		mVersion = version;
		mUrl = CollectorUrl.newUrl();
	}
	
	@NonNull
	public static LoggingApi newApi(@NonNull String version) {
		return new LoggingApi(version);
	}
	
	@Nullable
	@WorkerThread
	public HttpResponse call(@NonNull Collection<? extends LogData> logs) throws IOException {
		// Fails fast when invoked on the main thread, before any URL is built.
		Validate.runningOnWorkerThread(LoggingApi.class.getCanonicalName() + "#call(Collection<LogData>) method should be called from the worker thread");
		HttpResponse response = null;
		try {
			URL url = mUrl.getLoggingUrl(mVersion);
			HttpRequest request = DefaultHttpRequest.newBuilder()
					.setUrl(url)
					.setMethod(HttpMethod.POST.name())
					.addHeader("Content-Type", "application/json")
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setReadTimeout(READ_TIMEOUT)
					.setBody(toJson(logs))
					.build();
			response = HttpClient.execute(request);
		} catch (JSONException e) {
			// A JSONException from toJson skips the request, so call returns null; IOExceptions,
			// including MalformedURLException from the URL, propagate to the caller.
			e.printStackTrace();
		}
		return response;
	}

	@NonNull
	private static String toJson(@NonNull Collection<? extends LogData> logs) throws JSONException {
		// Each log's field map becomes one element, in the collection's iteration order; an empty
		// collection yields an empty list for Json to serialize.
		List<Map> objects = new ArrayList<Map>();
		for (LogData log : logs) {
			objects.add(log.get());
		}
		return new Json(objects).toString();
	}
}
