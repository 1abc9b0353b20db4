/*
 * Looks up android.os.SystemProperties by reflection on every call and invokes its static get or
 * set. Each failure is logged and turned into a null result instead of an exception.
 */
package com.norrelio.android;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads and writes device properties through the hidden android.os.SystemProperties.
 */
public class ReflectionUtil {
    private static final String TAG = "ReflectionUtil";

    /**
     * Any failure, whether the class or method is missing, access is refused or the target throws,
     * is logged with the key (args[0]) and gives null.
     */
    private static Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod(name, types);
            return method.invoke(null, args);
        } catch (Exception e) {
            Log.e(TAG, name + " " + args[0] + " failed: " + e);
            return null;
        }
    }

    /**
     * An unset property reads "", as SystemProperties.get gives it; null only when the call fails.
     */
    public static String getSystemProperty(String key) {
        return (String) invoke("get", new Class<?>[] {String.class}, key);
    }

    /**
     * def is what the platform returns when the key is unset; null still means the call itself
     * failed.
     */
    public static String getSystemProperty(String key, String def) {
        return (String) invoke("get", new Class<?>[] {String.class, String.class}, key, def);
    }

    /**
     * A refused write is only logged, and the caller gets no result to check.
     */
    public static void setSystemProperty(String key, String value) {
        invoke("set", new Class<?>[] {String.class, String.class}, key, value);
    }
}
