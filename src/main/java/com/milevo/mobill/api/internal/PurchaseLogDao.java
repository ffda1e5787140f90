/*
 * Declares purchase log storage: lookups by market item id, user session or status, writes of one
 * log or a list, and changes by paymentSeq.
 */
package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.api.model.UserSession;

import java.util.List;

/**
 * Purchase log table access.
 */
interface PurchaseLogDao {

    List<PurchaseLog> getAll(String marketItemId, UserSession userSession);

    /**
     * Unlike getAll, ignores the user session.
     */
    List<PurchaseLog> getAllByMarketItemId(String marketItemId);

    List<PurchaseLog> getListBy(PurchaseStatus status, UserSession userSession);

    long insertOrUpdate(PurchaseLog purchaseLog);

    void insertOrUpdate(List<PurchaseLog> logList);

    void delete(String paymentSeq);

    void update(String paymentSeq, PurchaseStatus status);

    boolean hasElement(String marketItemId, UserSession userSession);
}
