// Stand-in for Facebook's SDK, an analytics and ad-attribution service: does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty body; the real call sets up the SDK.
     */
    public static void sdkInitialize(Context context) {
    }
}
