// Stand-in for AppMetrica, an analytics service: no network, no keys, nothing reported.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    /**
     * Does nothing; the real call starts reporting under the config's key.
     */
    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    /**
     * The key is ignored; each call gives a new Reporter whose sessions record nothing.
     */
    public static Reporter getReporter(Context context, String apiKey) {
        return new Reporter();
    }

    public static class Reporter {

        public void resumeSession() {
        }

        public void pauseSession() {
        }
    }
}
