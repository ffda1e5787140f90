/*
 * Sends receipt verification to the IAP server: the caller's container object becomes the JSON
 * body of a POST to the verify URI, and the answer reaches the caller's InAppCallback through an
 * InAppResponseListener.
 */
package com.milevo.mobill.api.google;

import com.google.gson.JsonElement;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppResponseListener;
import com.milevo.mobill.net.AbstractRequest;
import com.milevo.mobill.net.HttpMethod;
import com.milevo.mobill.net.JSONRequestRunner;
import com.milevo.mobill.net.RequestRunner;

import org.json.JSONObject;

/**
 * IAP server requests of the Google Play market.
 */
class GoogleInAppRequester extends AbstractInAppRequester {

    @Override
    public void requestVerification(final JSONObject containerObject, final InAppCallback<JsonElement> aCallback) {
        // getVerifyApiUri comes from AbstractInAppRequester; enableJsonBody makes the params go
        // out as the JSON body.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(getVerifyApiUri())
                .method(HttpMethod.POST)
                .enableJsonBody(true)
                .params(containerObject);

        RequestRunner<JSONObject> runner = new JSONRequestRunner(builder);
        runner.call(new InAppResponseListener(aCallback));
    }
}
