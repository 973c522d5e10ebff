// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (library not served here):
// the app builds it with no settings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
