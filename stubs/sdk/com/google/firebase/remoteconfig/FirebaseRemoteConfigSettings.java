// Stand-in for Firebase Remote Config's settings (not served here), with the builder member the app
// calls.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    public final long fetchIntervalSeconds;

    private FirebaseRemoteConfigSettings(long fetchIntervalSeconds) {
        this.fetchIntervalSeconds = fetchIntervalSeconds;
    }

    public static final class Builder {
        private long fetchIntervalSeconds = 43200;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            fetchIntervalSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(fetchIntervalSeconds);
        }
    }
}
