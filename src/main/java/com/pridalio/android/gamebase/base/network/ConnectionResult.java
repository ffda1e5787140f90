package com.pridalio.android.gamebase.base.network;

/**
 * The result of a successful connection attempt.
 */
public class ConnectionResult {
}
