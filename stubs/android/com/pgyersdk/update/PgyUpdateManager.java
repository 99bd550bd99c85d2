/*
 * Stand-in for the Pgyer update SDK's PgyUpdateManager: there is no update service here, so the
 * check at start finds no update and does nothing.
 */
package com.pgyersdk.update;

import android.app.Activity;

public class PgyUpdateManager {
    public static void register(Activity activity) {
        // No update service is reachable: no update is ever found.
    }
}
