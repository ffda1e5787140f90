package com.milevo.mobill.api.google.service;

/**
 * Outcome of a billing call: the billing response code and a message.
 */
public class IabResult {

    private final int response;

    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isNotOwnedItem() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /**
     * A consume succeeded, or the item is no longer owned.
     */
    public boolean isConsumeSuccess() {
        return isSuccess() || isNotOwnedItem();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
