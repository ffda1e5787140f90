/*
 * Stand-in for NeloService, the remote log/crash collector client. It keeps only the
 * "initialised" flag, and sends nothing.
 */
package com.milevo.mobill.service;

import android.app.Application;

public final class NeloService {

    private static boolean initialized;

    private NeloService() {
    }

    public static boolean isInit() {
        return initialized;
    }

    public static void init(Application application, String host, int port, String projectName, String projectVersion) {
        initialized = true;
    }

    /** Nothing is sent, so the id is not kept. */
    public static void setUserId(String id) {
    }
}
