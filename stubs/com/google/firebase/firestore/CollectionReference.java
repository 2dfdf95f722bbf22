// Stand-in for the unavailable Firebase Firestore library: a collection of the in-memory store.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Map;

public class CollectionReference extends Query {

    private final Map<String, DocumentSnapshot> docs;

    CollectionReference(Map<String, DocumentSnapshot> docs) {
        super(new ArrayList<>(docs.values()));
        this.docs = docs;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(id, docs.get(id));
    }
}
