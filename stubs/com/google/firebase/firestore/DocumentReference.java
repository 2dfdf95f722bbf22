// Stand-in for the unavailable Firebase Firestore library: a reference to one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final String id;
    private final DocumentSnapshot snapshot;

    DocumentReference(String id, DocumentSnapshot snapshot) {
        this.id = id;
        this.snapshot = snapshot;
    }

    public Task<DocumentSnapshot> get() {
        // Already complete when returned; the library's task completes only after the read.
        return Tasks.forResult(snapshot != null ? snapshot : new DocumentSnapshot(id, null));
    }
}
