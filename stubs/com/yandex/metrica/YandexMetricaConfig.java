// Stand-in for AppMetrica's configuration, an analytics service: holds nothing.
package com.yandex.metrica;

public final class YandexMetricaConfig {

    /**
     * The API key and every builder setting are dropped; build always returns an empty config.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        public Builder handleFirstActivationAsUpdate(boolean value) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
