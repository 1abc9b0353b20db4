package com.norrelio.console;

import android.app.Activity;

/**
 * Stand-in for the console's AutoRecoverer activity, through which ADAPI launches apps: the
 * intent it is started with carries the app's intent as the PROXIED_INTENT extra, and
 * ConsoleHost prints that launch.
 */
public class AutoRecoverer extends Activity {
}
