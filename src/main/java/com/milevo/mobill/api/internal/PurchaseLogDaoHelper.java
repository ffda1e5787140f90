/*
 * Forwards each call unchanged to a PurchaseLogDao, giving other packages a subset of it: the
 * item-id-only lookup and the list insert are not exposed. Only code in this package can build
 * one, since the constructor is package-private.
 */
package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;

import java.util.List;

/**
 * Public access to the purchase log for the other packages.
 */
public class PurchaseLogDaoHelper {

    private final PurchaseLogDao dao;

    PurchaseLogDaoHelper(PurchaseLogDao dao) {
        this.dao = dao;
    }

    public boolean hasElements(String marketItemId, UserSession userSession) {
        return dao.hasElement(marketItemId, userSession);
    }

    public List<PurchaseLog> getAll(String marketItemId, UserSession userSession) {
        return dao.getAll(marketItemId, userSession);
    }

    /**
     * Returns the dao's long result as is.
     */
    public long insertOrUpdate(PurchaseLog purchaseLog) {
        return dao.insertOrUpdate(purchaseLog);
    }

    public void update(String paymentSeq, PurchaseStatus status) {
        dao.update(paymentSeq, status);
    }

    public void delete(String paymentSeq) {
        dao.delete(paymentSeq);
    }

    public List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession) {
        return dao.getListBy(status, userSession);
    }
}
