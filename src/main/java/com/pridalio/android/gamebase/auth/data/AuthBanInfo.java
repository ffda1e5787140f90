package com.pridalio.android.gamebase.auth.data;

/**
 * The older form of BanInfo, with the same field names.
 */
@Deprecated
public class AuthBanInfo extends BanInfo {
}
