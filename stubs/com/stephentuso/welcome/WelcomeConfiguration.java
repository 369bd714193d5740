/*
 * Stand-in for the welcome-screen library, which is not served: the pages and options of an intro.
 */
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WelcomeConfiguration {
    final List<WelcomePage<?>> pages;
    final boolean swipeToDismiss;
    final int exitAnimation;

    private WelcomeConfiguration(Builder builder) {
        pages = builder.pages;
        swipeToDismiss = builder.swipeToDismiss;
        exitAnimation = builder.exitAnimation;
    }

    public static class Builder {
        private final List<WelcomePage<?>> pages = new ArrayList<>();
        private boolean swipeToDismiss;
        private int exitAnimation;

        public Builder(Context context) {
        }

        public Builder page(WelcomePage<?> page) {
            pages.add(page);
            return this;
        }

        public Builder swipeToDismiss(boolean swipeToDismiss) {
            this.swipeToDismiss = swipeToDismiss;
            return this;
        }

        /**
         * The stand-in has no skip control, which is what canSkip(false) asks for.
         */
        public Builder canSkip(boolean canSkip) {
            return this;
        }

        public Builder exitAnimation(int exitAnimation) {
            this.exitAnimation = exitAnimation;
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
