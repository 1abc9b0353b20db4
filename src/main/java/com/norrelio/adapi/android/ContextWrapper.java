/*
 * Static pass-throughs that forward startActivity, sendBroadcast and bindService to the given
 * Context unchanged, so servlet code reaches these calls through one class.
 */
package com.norrelio.adapi.android;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * The calls through which the servlets reach the console's Context.
 */
public class ContextWrapper {
    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Passes back the boolean that Context.bindService answers, with the connection and flags
     * handed on untouched.
     */
    public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        return context.bindService(intent, connection, flags);
    }
}
