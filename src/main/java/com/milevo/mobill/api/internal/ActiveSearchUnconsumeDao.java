/*
 * Declares storage of the active-search flag per app and user, with the insert, update and lookup
 * that ActiveSearchUnconsumeDaoHelper uses.
 */
package com.milevo.mobill.api.internal;

import com.milevo.mobill.api.model.ActiveSearchUnconsume;

import java.util.List;

/**
 * Active search table access.
 */
interface ActiveSearchUnconsumeDao {

    long insertOrUpdate(ActiveSearchUnconsume entity);

    void insertOrUpdate(List<ActiveSearchUnconsume> list);

    void insert(long appId, String userId, String activeYn);

    void update(long appId, String userId, String activeYn);

    /**
     * The helper treats null as no stored row.
     */
    String getActiveYn(long appId, String userId);
}
