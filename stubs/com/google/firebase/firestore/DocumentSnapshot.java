/*
 * Stand-in for Cloud Firestore's DocumentSnapshot (see FirebaseFirestore in this folder): a
 * document as read, or a missing one (exists() false, every field null).
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public DocumentReference getReference() {
        return reference;
    }
}
