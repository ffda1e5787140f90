package com.milevo.mobill.net;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the request off the main thread, parses the answer as a JSON object and reports to the
 * listener on the main thread. Transport errors, non-2xx answers and non-JSON bodies go to
 * onException.
 */
public class JSONRequestRunner implements RequestRunner<JSONObject> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final AbstractRequest.Builder builder;

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void call(final ResponseListener<JSONObject> listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = new JSONObject(builder.build().getResponse());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(e);
                        }
                    });
                }
            }
        });
    }
}
