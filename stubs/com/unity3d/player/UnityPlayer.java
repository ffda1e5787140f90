// Stand-in for the Unity engine's player (the real one is the engine itself, not rebuilt here).
// It keeps the running activity, prints each UnitySendMessage and hands it to a settable
// receiver, and holds the soft-keyboard input string that the engine's tasks update.
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class UnityPlayer {
    /** Receives what the project sends to Unity's game objects. */
    public interface MessageReceiver {
        void onMessage(String gameObjectName, String methodName, String message);
    }

    public static android.app.Activity currentActivity;
    public static MessageReceiver receiver;

    private final View view;
    private String inputString = "";
    private boolean softInputClosed;

    public UnityPlayer(Context context) {
        view = new View(context);
        view.setBackgroundColor(0xff000000);
    }

    public View getView() {
        return view;
    }

    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObjectName + "." + methodName + " " + message);
        MessageReceiver r = receiver;
        if (r != null) {
            r.onMessage(gameObjectName, methodName, message);
        }
    }

    /** The engine's keyboard reports its text and state (1: closed) through this task. */
    public void reportSoftInput(String text, int state, boolean reset) {
        softInputClosed = false;
        new Handler(Looper.getMainLooper()).post(new UnityPlayer$11(this, reset, text, state));
    }

    public String getInputString() {
        return inputString;
    }

    public boolean isSoftInputClosed() {
        return softInputClosed;
    }

    static void access$11700(UnityPlayer player) {
        player.inputString = "";
    }

    void nativeSetInputString(String text) {
        inputString = text;
    }

    void nativeSoftInputClosed() {
        softInputClosed = true;
    }

    abstract class d implements Runnable {
        d(byte unused) {
        }

        public abstract void a();

        @Override
        public final void run() {
            a();
        }
    }
}
