package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The older form of BanInfo, with the same field names.
 */
@Deprecated
public class AuthBanInfo extends ValueObject {
    public String userId;
    public String banType;
    public long beginDate;
    public long endDate;
    public String message;
    public String csInfo;
}
