package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * Why and how long a user is banned, as the platform server reports it with a refused login.
 * banType is "PERMANENT" or "TEMPORARY"; the dates are epoch milliseconds (endDate 0 when
 * permanent); csInfo tells where to ask about it.
 */
public class BanInfo extends ValueObject {
    public String userId;
    public String banType;
    public long beginDate;
    public long endDate;
    public String message;
    public String csInfo;
}
