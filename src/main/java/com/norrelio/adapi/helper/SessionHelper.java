/*
 * Holds one process-wide, synchronized map that any servlet can use to keep values between
 * requests; single get and put calls are synchronized, but compound steps need the caller's own
 * lock on the map.
 */
package com.norrelio.adapi.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * State kept for the life of the process, shared by all servlets.
 */
public class SessionHelper {
    public static final Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());
}
