// Stand-in for the OneSignal push SDK, whose push service can't be had here: its set-up calls let
// the app run, and it sends or receives nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    /**
     * Offers only two of OneSignal's seven log levels.
     */
    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String appId) {
    }
}
