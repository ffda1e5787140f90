package com.milevo.mobill.api.internal;

/**
 * Marks the unconsumed-purchase search of an app and user active ("Y") or not ("N").
 */
public class ActiveSearchUnconsumeDaoHelper {

    private static final String ACTIVE = "Y";

    private static final String NON_ACTIVE = "N";

    private final ActiveSearchUnconsumeDao dao;

    ActiveSearchUnconsumeDaoHelper(ActiveSearchUnconsumeDao dao) {
        this.dao = dao;
    }

    public void updateActive(long appId, String userId) {
        save(appId, userId, ACTIVE);
    }

    public void updateNonActive(long appId, String userId) {
        save(appId, userId, NON_ACTIVE);
    }

    /**
     * The (appId, userId) key is unique, so a known pair is updated and a new one inserted.
     */
    private void save(long appId, String userId, String activeYn) {
        if (dao.getActiveYn(appId, userId) == null) {
            dao.insert(appId, userId, activeYn);
        } else {
            dao.update(appId, userId, activeYn);
        }
    }
}
