/*
 * Stand-in for NeloService, the remote log/crash collector client. It keeps only the
 * "initialised" flag and the user id, and sends nothing.
 */
package com.milevo.mobill.service;

import android.app.Application;

public final class NeloService {

    private static boolean initialized;

    private static String userId;

    private NeloService() {
    }

    public static boolean isInit() {
        return initialized;
    }

    public static void init(Application application, String host, int port, String projectName, String projectVersion) {
        initialized = true;
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
