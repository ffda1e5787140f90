package com.milevo.mobill.net;

/**
 * Runs a request and reports to a listener.
 */
public interface RequestRunner<T> {

    void call(ResponseListener<T> listener);
}
