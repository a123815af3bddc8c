package com.appyet.manager;

import app.feed.core.type.ScreenType;
import stubs.sdk.Analytics;

/** Tells the analytics service which screen the user is on. */
public class ScreenTracker {
    private final Analytics analytics;

    public ScreenTracker(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setScreen(ScreenType screen) {
        analytics.trackView(screen.name());
    }
}
