/*
 * Applies the same userPrefs mapping as ConfigAppStart to the fallback description; only the
 * prefix and the preference key differ, and newInstance is the only way to build one.
 */
package com.norrelio.adapi.config;

import android.content.Context;

/**
 * ConfigAppStart for the fallback app: "app.fallback.<attribute>" onto "app_fallback".
 */
public class ConfigAppFallback extends ConfigAppStart {
    private ConfigAppFallback(Context context) {
        super(context, "app.fallback.", "app_fallback");
    }

    public static ConfigAppStart newInstance(Context context) {
        return new ConfigAppFallback(context);
    }
}
