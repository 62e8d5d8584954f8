// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, true));
    }

    /**
     * The task is already complete on return; Firestore's get completes later, after a cache or
     * server read.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public Task<Void> set(Object data) {
        return write(FirebaseFirestore.Write.SET, Mapper.toMap(data));
    }

    /**
     * The options are never read and every call merges deeply; Firestore's SetOptions.mergeFields
     * writes only the named fields.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return write(FirebaseFirestore.Write.MERGE, Mapper.toMap(data));
    }

    public Task<Void> update(Map<String, Object> data) {
        return write(FirebaseFirestore.Write.UPDATE, Mapper.toMap(data));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return write(FirebaseFirestore.Write.UPDATE, FirebaseFirestore.Write.pairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return write(FirebaseFirestore.Write.DELETE, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, null, listener);
    }

    private Task<Void> write(int kind, Map<String, Object> fields) {
        return firestore.write(Collections.singletonList(new FirebaseFirestore.Write(path, kind, fields)));
    }

    DocumentSnapshot snapshot() {
        synchronized (firestore) {
            return new DocumentSnapshot(firestore, path, firestore.docs.get(path));
        }
    }
}
