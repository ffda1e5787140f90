package com.milevo.mobill.net;

/**
 * Receives the outcome of a request, on the main thread.
 */
public interface ResponseListener<T> {

    void onComplete(T result);

    void onException(Exception exception);
}
