/*
 * Turns incoming server push data into processors and delivers the messages they produce to
 * registered ServerPushEvent handlers on the main thread. While the app is in the background,
 * processors are queued and run in arrival order when the foreground callback arrives. The tracker
 * starts in the foreground state and must be registered with the app lifecycle through
 * getLifecycleListener for any queuing to happen. Handlers live in a copy-on-write set, so
 * dispatch can iterate while handlers are added or removed.
 */
package com.pridalio.android.gamebase;

import android.os.Handler;
import android.os.Looper;

import com.pridalio.android.gamebase.base.lifecycle.AppStateListener;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.serverpush.ServerPushData;
import com.pridalio.android.gamebase.serverpush.ServerPushEvent;
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage;
import com.pridalio.android.gamebase.serverpush.ServerPushProcessor;
import com.pridalio.android.gamebase.serverpush.ServerPushProcessorFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class ServerPushEventManager {

    private static class ServerPushEventManagerHolder {
        private static final ServerPushEventManager INSTANCE = new ServerPushEventManager();
    }

    public static final ServerPushEventManager getInstance() {
        return ServerPushEventManagerHolder.INSTANCE;
    }

    /**
     * Creates one processor per push; the field is public and can be replaced.
     */
    public ServerPushProcessorFactory eventFactory = new ServerPushProcessorFactory();
    /**
     * Processors received while in the background, drained in arrival order by
     * dispatchPendingEvents.
     */
    private List<ServerPushProcessor> pendingEvents = new ArrayList<>();
    private Set<ServerPushEvent> serverPushEvents = new CopyOnWriteArraySet<>();
    private ForegroundTracker lifecycleListener = new ForegroundTracker();

    private ServerPushEventManager() {
    }

    public AppStateListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * A null handler, or one equal to a registered handler, is logged and ignored rather than
     * thrown.
     */
    public void addEvent(final ServerPushEvent event) {
        if (event == null) {
            Logger.w("GamebaseServerPushEventManager", "The server push event can not be null.");
        } else if (!serverPushEvents.add(event)) {
            Logger.w("GamebaseServerPushEventManager", "Adding ServerPushEvent failed. Gamebase already have a same event.");
        }
    }

    /**
     * Removing a null or unregistered handler only logs a warning.
     */
    public void removeEvent(final ServerPushEvent event) {
        if (event == null) {
            Logger.w("GamebaseServerPushEventManager", "The server push event can not be null.");
        } else if (!serverPushEvents.remove(event)) {
            Logger.w("GamebaseServerPushEventManager",
                    "Removing ServerPushEvent failed. Gamebase does not have the event(" + event.toString() + ").");
        }
    }

    public void clearEvents() {
        serverPushEvents.clear();
    }

    /**
     * Each handler's exception is caught and logged, so one failing handler does not stop delivery
     * to the others.
     */
    public void dispatchMessage(ServerPushEventMessage messageJson) {
        for (ServerPushEvent event : serverPushEvents) {
            try {
                event.onReceive(messageJson);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("GamebaseServerPushEventManager", "The ServerPushEvent is null. Please check the event callee.");
            }
        }
    }

    public void handleServerPush(ServerPushData pushData) {
        final ServerPushProcessor event = eventFactory.create(pushData);

        // In the background the processor is stored unprocessed; in the foreground it runs at
        // once, with messages routed through the main-thread receiver.
        if (!lifecycleListener.isInForeground()) {
            Logger.d("GamebaseServerPushEventManager", "Application is on background. ServerPushEvent will be resolved when the application reveals on foreground");
            pendingEvents.add(event);
        } else {
            event.process(mainThreadReceiver);
        }
    }

    /**
     * Every message is posted to the main looper, so handlers run on the main thread whatever
     * thread the processor calls from.
     */
    private ServerPushProcessor.MessageReceiver mainThreadReceiver = new ServerPushProcessor.MessageReceiver() {
        @Override
        public void onMessage(final ServerPushEventMessage messageJson) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            dispatchMessage(messageJson);
                        }
                    }
            );
        }
    };

    /**
     * Each processor is removed before it runs, so it is processed once even if processing leads
     * to another drain.
     */
    private void dispatchPendingEvents() {
        Iterator<ServerPushProcessor> iter = pendingEvents.iterator();
        while (iter.hasNext()) {
            final ServerPushProcessor pendingEvent = iter.next();
            iter.remove();
            pendingEvent.process(mainThreadReceiver);
        }
    }

    /**
     * Lifecycle callbacks flip the foreground flag, and onForeground also drains the pending
     * queue.
     */
    private class ForegroundTracker implements AppStateListener {

        /**
         * Starts true, so pushes are processed at once until the first onBackground call.
         */
        private boolean inForeground = true;

        @Override
        public void onForeground() {
            inForeground = true;
            dispatchPendingEvents();
        }

        @Override
        public void onBackground() {
            inForeground = false;
        }

        public boolean isInForeground() {
            return inForeground;
        }
    }
}
