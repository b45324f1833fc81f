/*
 * Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore in this folder): a
 * collection of the in-memory replacement.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    final String id;

    CollectionReference(FirebaseFirestore firestore, String id) {
        this.firestore = firestore;
        this.id = id;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, id, documentPath);
    }

    /** Every document of the collection, in document-id order; none when it has none. */
    public Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(firestore.list(this)));
    }
}
