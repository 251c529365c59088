// Stand-in for Facebook's app events logger, an analytics service: does nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    /**
     * Empty body; the real call logs an app activation.
     */
    public static void activateApp(Context context) {
    }
}
