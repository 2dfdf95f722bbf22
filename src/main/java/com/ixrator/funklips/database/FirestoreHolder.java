/*
 * Builds one Firestore client eagerly when the class loads, with local persistence turned off, and
 * shares it through getInstance. The settings are applied before the client is handed out, because
 * Firestore throws if settings change after the client has started.
 */
package com.ixrator.funklips.database;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

public class FirestoreHolder {

    private static final FirestoreHolder INSTANCE = new FirestoreHolder();
    private FirebaseFirestore firestore;

    private FirestoreHolder() {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build();
        db.setFirestoreSettings(settings);
        firestore = db;
    }

    public static FirestoreHolder getInstance() {
        return INSTANCE;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }
}
