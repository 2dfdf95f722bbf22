// Stand-in for the unavailable Firebase Firestore library: settings (the in-memory store keeps nothing on disk).
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    public static final class Builder {

        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
