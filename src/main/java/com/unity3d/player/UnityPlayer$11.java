/*
 * Captures a flag, a string and a state code; its a() either runs the player's static access$11700
 * call or hands the string to native input, then signals closure when state is 1.
 */
package com.unity3d.player;

final class UnityPlayer$11 extends UnityPlayer.d {
    final UnityPlayer player;
    final boolean reset;
    final String text;
    final int state;

    UnityPlayer$11(UnityPlayer player, boolean reset, String text, int state) {
        // The outer instance must qualify super because the superclass is an inner class of
        // UnityPlayer.
        player.super((byte) 0);
        this.player = player;
        this.reset = reset;
        this.text = text;
        this.state = state;
    }

    @Override
    public final void a() {
        // A true reset wins, so text is ignored even when non-null; the state check below runs
        // either way.
        if (reset) {
            UnityPlayer.access$11700(player);
        } else if (text != null) {
            player.nativeSetInputString(text);
        }
        // state 1 means the soft keyboard was closed
        if (state == 1) {
            player.nativeSoftInputClosed();
        }
    }
}
