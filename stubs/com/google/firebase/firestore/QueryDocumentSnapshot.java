/*
 * Stand-in for Cloud Firestore's QueryDocumentSnapshot (see FirebaseFirestore in this folder): a
 * document listed by a collection's get(), which always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
