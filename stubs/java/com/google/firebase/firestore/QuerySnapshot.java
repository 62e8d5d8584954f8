// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's QuerySnapshot, this class is not Iterable, so only getDocuments() gives the
 * results.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    Object signature() {
        List<Object> signature = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            signature.add(document.signature());
        }
        return signature;
    }
}
