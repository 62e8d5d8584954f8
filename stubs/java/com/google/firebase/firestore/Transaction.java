// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Reads see the store as it is (the transaction holds its lock); writes apply when the function returns. */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction() {
    }

    public DocumentSnapshot get(DocumentReference document) throws FirebaseFirestoreException {
        return document.snapshot();
    }

    public Transaction set(DocumentReference document, Object data) {
        writes.add(new FirebaseFirestore.Write(document.getPath(), FirebaseFirestore.Write.SET, Mapper.toMap(data)));
        return this;
    }

    public Transaction update(DocumentReference document, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(new FirebaseFirestore.Write(document.getPath(), FirebaseFirestore.Write.UPDATE,
                FirebaseFirestore.Write.pairs(field, value, moreFieldsAndValues)));
        return this;
    }

    public Transaction delete(DocumentReference document) {
        writes.add(new FirebaseFirestore.Write(document.getPath(), FirebaseFirestore.Write.DELETE, null));
        return this;
    }
}
