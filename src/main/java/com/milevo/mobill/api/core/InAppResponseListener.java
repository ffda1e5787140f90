/*
 * Turns a billing server JSON reply into one InAppCallback call. onComplete re-parses the org.json
 * reply with Gson and reads its code: 0 passes the result element and raw text on as success,
 * while anything else records code and message and goes through onException. onException also
 * handles transport failures and uses the recorded code to tell a server refusal from an unknown
 * error.
 */
package com.milevo.mobill.api.core;

import static com.milevo.mobill.api.core.AbstractInAppRequester.DEFAULT_FAILED_CODE;
import static com.milevo.mobill.api.core.AbstractInAppRequester.DEFAULT_SUCCESS_CODE;
import static com.milevo.mobill.api.core.AbstractInAppRequester.RESPONSE_CODE_KEY;
import static com.milevo.mobill.api.core.AbstractInAppRequester.RESPONSE_MESSAGE;
import static com.milevo.mobill.api.core.AbstractInAppRequester.RESPONSE_RESULT_KEY;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.net.ResponseListener;
import com.milevo.mobill.util.DebugLog;

import org.json.JSONObject;

/**
 * The Class InAppResponseListener.
 */
public final class InAppResponseListener implements ResponseListener<JSONObject> {

    private String errorMessage;
    /**
     * Starts at -1, meaning no server code seen; one instance serves one request because the
     * recorded code is never reset.
     */
    private int errorCode = DEFAULT_FAILED_CODE;
    private InAppCallback<JsonElement> callback;

    /**
     * The Constructor.
     *
     * @param aCallback the a callback
     */
    public InAppResponseListener(final InAppCallback<JsonElement> aCallback) {
        callback = aCallback;
    }

    @Override
    public void onComplete(final JSONObject result) {
        final JsonParser parser = new JsonParser();
        final JsonElement json = parser.parse(result.toString());
        final JsonObject object = json.getAsJsonObject();

        // A reply without a code entry throws here, since get returns null.
        final int code = object.get(RESPONSE_CODE_KEY).getAsInt();

        if (code != DEFAULT_SUCCESS_CODE) {
            errorCode = code;
            errorMessage = object.get(RESPONSE_MESSAGE).getAsString();
            onException(new InAppRuntimeException(InAppExceptionType.MOBILL_RESPONSE_ON_FAILED, errorMessage));
        } else {
            // The result may be absent; the callback then gets null data alongside a success
            // result.
            JsonElement resultElement = object.get(RESPONSE_RESULT_KEY);
            if (resultElement == null) {
                DebugLog.d("%s", "response code is success(0), but \"result\" is empty.");
            } else {
                if(resultElement.isJsonArray()) {
                    resultElement = resultElement.getAsJsonArray();
                } else {
                    resultElement = resultElement.getAsJsonObject();
                }
            }

            final InAppResult commonResult = new InAppResult(true, DEFAULT_SUCCESS_CODE, result.toString());
            if (callback != null) {
                callback.onCallback(commonResult, resultElement);
            }
            DebugLog.d("InAppResponseListener.onComplete() -> result = %s", object.toString());
        }
    }

    @Override
    public void onException(final Exception exception) {
        DebugLog.d("InAppResponseListener.onException(), errorCode = %d, message = %s", errorCode, exception.getMessage());
        if (errorCode == DEFAULT_FAILED_CODE) {
            DebugLog.e(exception);
        }
        // Worked cases: a transport exception leaves errorCode at -1 and gives
        // MOBILL_SERVER_UNKNOWN_ERROR with that type's own message. A reply with code 3 gives
        // MOBILL_RESPONSE_ON_FAILED with the server's message and source code 3. A reply whose
        // code is -1 is reported as unknown, the same as a transport failure.
        final InAppResult aResult = new InAppResult(
                errorCode == DEFAULT_FAILED_CODE ? InAppExceptionType.MOBILL_SERVER_UNKNOWN_ERROR.getErrorCode() : InAppExceptionType.MOBILL_RESPONSE_ON_FAILED.getErrorCode(),
                errorCode == DEFAULT_FAILED_CODE ? InAppExceptionType.MOBILL_SERVER_UNKNOWN_ERROR.getMessage() : exception.getMessage());
        aResult.setSourceErrorCode(errorCode);
        if (callback != null) {
            callback.onCallback(aResult, null);
        }
    }
}
