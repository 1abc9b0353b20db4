/*
 * Hands out one AuthenticationManager, created when the class loads, so every caller that asks by
 * name shares the same tokens and client secrets.
 */
package com.norrelio.adapi.manager;

public class ManagerFactory {
    private static final AuthenticationManager AUTHENTICATION_MANAGER = new AuthenticationManager();

    /**
     * The one instance of the named manager, or null for an unknown name.
     */
    public static Object getMananger(String name) {
        return "AuthenticationManager".equals(name) ? AUTHENTICATION_MANAGER : null;
    }
}
