/*
 * Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore in this folder): one
 * document of the in-memory replacement.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the whole document with data (a map or a bean), creating it when missing. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        firestore.write(collection, id, (Map<String, Object>) FirebaseFirestore.encode(data));
        return Tasks.forResult(null);
    }

    /** The document; a missing one is a snapshot whose exists() is false. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(collection, id)));
    }

    public Task<Void> delete() {
        firestore.write(collection, id, null);
        return Tasks.forResult(null);
    }
}
