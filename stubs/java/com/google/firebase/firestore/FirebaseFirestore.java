// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store of the default app: documents keyed by full path ("users/u1/emergencyRequests/r1").
 * Every read and write takes this object's lock; a write (single, batch or transaction) applies
 * all its changes at once, then each snapshot listener whose result changed gets the new result
 * on the main thread.
 */
public class FirebaseFirestore {
    private static FirebaseApp currentApp;
    private static FirebaseFirestore current;

    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private boolean started;

    private FirebaseFirestore() {
    }

    /** The store of the current default app; a newly initialized app starts with an empty one. */
    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != currentApp) {
            currentApp = app;
            current = new FirebaseFirestore();
        }
        return current;
    }

    public synchronized FirebaseFirestoreSettings getFirestoreSettings() {
        return settings;
    }

    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (started) {
            throw new IllegalStateException("FirebaseFirestore has already been started and its settings can no longer be changed.");
        }
        this.settings = settings;
    }

    private synchronized void start() {
        started = true;
    }

    public CollectionReference collection(String collectionPath) {
        start();
        return new CollectionReference(this, path(null, collectionPath, true));
    }

    public WriteBatch batch() {
        start();
        return new WriteBatch(this);
    }

    /** Runs the function under the store's lock; its writes apply together only if it succeeds. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        // Here the function runs once, at once, on the caller's thread; Firestore runs it off the
        // main thread and may run it again when documents it read change.
        start();
        synchronized (this) {
            try {
                Transaction transaction = new Transaction();
                TResult result = function.apply(transaction);
                apply(transaction.writes);
                return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Joins and checks a path: collections have an odd number of segments, documents an even one. */
    static String path(String parent, String relative, boolean collection) {
        if (relative == null) {
            throw new IllegalArgumentException("Provided path must not be null.");
        }
        String full = parent == null ? relative : parent + "/" + relative;
        String[] segments = full.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + full + "). Paths must not be empty or contain // in them.");
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an " + (collection ? "odd" : "even")
                    + " number of segments, but " + full + " has " + segments.length);
        }
        return full;
    }

    /**
     * The returned task is complete as soon as the changes are in memory; Firestore's completes
     * only once the server has acknowledged the write.
     */
    Task<Void> write(List<Write> writes) {
        try {
            apply(writes);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    private synchronized void apply(List<Write> writes) throws FirebaseFirestoreException {
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write write : writes) {
            Map<String, Object> old = staged.containsKey(write.path) ? staged.get(write.path) : docs.get(write.path);
            staged.put(write.path, write.applyTo(old));
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            if (e.getValue() == null) {
                docs.remove(e.getKey());
            } else {
                docs.put(e.getKey(), e.getValue());
            }
        }
        for (Registration registration : listeners) {
            registration.refresh();
        }
    }

    @SuppressWarnings("unchecked")
    synchronized ListenerRegistration listen(DocumentReference document, Query query, EventListener<?> listener) {
        Registration registration = new Registration(document, query, (EventListener<Object>) listener);
        listeners.add(registration);
        registration.refresh();
        return registration;
    }

    /** Posts to the main thread as the real SDK does (in a plain JVM without a main looper, runs at once). */
    private static void deliver(Runnable event) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            event.run();
        } else {
            new Handler(main).post(event);
        }
    }

    private final class Registration implements ListenerRegistration {
        private final DocumentReference document;
        private final Query query;
        private final EventListener<Object> listener;
        private Object lastSignature;
        private volatile boolean removed;

        Registration(DocumentReference document, Query query, EventListener<Object> listener) {
            this.document = document;
            this.query = query;
            this.listener = listener;
        }

        /** Called under the store's lock: sends the current result if it differs from the last one sent. */
        void refresh() {
            final Object snapshot;
            Object signature;
            if (document != null) {
                DocumentSnapshot s = document.snapshot();
                snapshot = s;
                signature = s.signature();
            } else {
                QuerySnapshot s = query.snapshot();
                snapshot = s;
                signature = s.signature();
            }
            if (signature.equals(lastSignature)) {
                return;
            }
            lastSignature = signature;
            deliver(() -> {
                if (!removed) {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            listeners.remove(this);
        }
    }

    /** One change to one document: SET replaces, MERGE merges into, UPDATE changes an existing one, DELETE removes. */
    static final class Write {
        static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;
        final String path;
        final int kind;
        final Map<String, Object> fields;

        Write(String path, int kind, Map<String, Object> fields) {
            this.path = path;
            this.kind = kind;
            this.fields = fields;
        }

        /** Field/value pairs as update(field, value, moreFieldsAndValues...) takes them. */
        static Map<String, Object> pairs(String field, Object value, Object[] more) {
            if (more.length % 2 != 0) {
                throw new IllegalArgumentException("Missing value in field/value pairs");
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(field, value);
            for (int i = 0; i < more.length; i += 2) {
                map.put((String) more[i], more[i + 1]);
            }
            return Mapper.toMap(map);
        }

        Map<String, Object> applyTo(Map<String, Object> old) throws FirebaseFirestoreException {
            if (kind == DELETE) {
                return null;
            }
            if (kind == UPDATE && old == null) {
                throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path,
                        FirebaseFirestoreException.Code.NOT_FOUND);
            }
            // Keys are stored as given; Firestore's update reads a dotted key such as "a.b" as a
            // path into nested maps, which this stub does not.
            Map<String, Object> result = kind == SET || old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old);
            merge(result, fields, kind == MERGE);
            return result;
        }

        @SuppressWarnings("unchecked")
        private static void merge(Map<String, Object> target, Map<String, Object> changes, boolean deep) {
            for (Map.Entry<String, Object> e : changes.entrySet()) {
                Object value = e.getValue();
                Object old = target.get(e.getKey());
                if (value instanceof FieldValue && ((FieldValue) value).isDelete()) {
                    target.remove(e.getKey());
                } else if (value instanceof FieldValue) {
                    target.put(e.getKey(), ((FieldValue) value).applyTo(old));
                } else if (deep && value instanceof Map && old instanceof Map) {
                    Map<String, Object> nested = new LinkedHashMap<>((Map<String, Object>) old);
                    merge(nested, (Map<String, Object>) value, true);
                    target.put(e.getKey(), nested);
                } else {
                    target.put(e.getKey(), value);
                }
            }
        }
    }
}
