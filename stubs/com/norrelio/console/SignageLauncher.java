package com.norrelio.console;

import android.app.Activity;

/**
 * Stand-in for the console's home activity, the target of a switch to mode "home".
 */
public class SignageLauncher extends Activity {
}
