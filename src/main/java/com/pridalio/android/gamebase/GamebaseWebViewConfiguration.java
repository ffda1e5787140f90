package com.pridalio.android.gamebase;

/**
 * Settings of a Gamebase web view; the default build gives a close button and a title bar.
 */
public class GamebaseWebViewConfiguration {
    private final String title;

    private GamebaseWebViewConfiguration(Builder builder) {
        this.title = builder.title;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private String title = "";

        public Builder() {
        }

        public GamebaseWebViewConfiguration build() {
            return new GamebaseWebViewConfiguration(this);
        }
    }
}
