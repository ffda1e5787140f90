/*
 * Builds a purchase log helper around a newly created DAO implementation, so each call returns a
 * separate helper with its own DAO.
 */
package com.milevo.mobill.api.internal;

/**
 * Makes purchase log helpers.
 */
public class PurchaseLogDaoHelperFactory {

    public static PurchaseLogDaoHelper createInstance() {
        // A new DAO is made on every call, so two helpers made here share no DAO instance.
        return new PurchaseLogDaoHelper(new PurchaseLogDaoImpl());
    }
}
