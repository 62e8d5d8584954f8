// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

/** Writes collected and then applied together by commit(); one failing write (an update of a missing document) fails them all. */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference document, Object data) {
        writes.add(new FirebaseFirestore.Write(document.getPath(), FirebaseFirestore.Write.SET, Mapper.toMap(data)));
        return this;
    }

    public WriteBatch update(DocumentReference document, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(new FirebaseFirestore.Write(document.getPath(), FirebaseFirestore.Write.UPDATE,
                FirebaseFirestore.Write.pairs(field, value, moreFieldsAndValues)));
        return this;
    }

    public WriteBatch delete(DocumentReference document) {
        writes.add(new FirebaseFirestore.Write(document.getPath(), FirebaseFirestore.Write.DELETE, null));
        return this;
    }

    public Task<Void> commit() {
        return firestore.write(new ArrayList<>(writes));
    }
}
