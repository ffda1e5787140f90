/*
 * Each call builds a new helper over a new ActiveSearchUnconsumeDaoImpl, the route for code
 * outside the package, where the helper's constructor cannot be reached.
 */
package com.milevo.mobill.api.internal;

/**
 * Makes active search helpers.
 */
public class ActiveSearchUnconsumeDaoHelperFactory {

    public static ActiveSearchUnconsumeDaoHelper createInstance() {
        return new ActiveSearchUnconsumeDaoHelper(new ActiveSearchUnconsumeDaoImpl());
    }
}
