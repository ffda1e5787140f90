package com.pridalio.android.gamebase;

/**
 * Settings of a Gamebase web view; the default build shows the page under a close button.
 */
public class GamebaseWebViewConfiguration {
    private GamebaseWebViewConfiguration() {
    }

    public static class Builder {
        public Builder() {
        }

        public GamebaseWebViewConfiguration build() {
            return new GamebaseWebViewConfiguration();
        }
    }
}
