// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The documents directly in one collection (ordered by id), filtered, ordered and limited.
 * Each call returns a new query. orderBy leaves out documents that lack the field.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), new ArrayList<Object[]>(), 0);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    /**
     * An empty list just matches nothing here; Firestore rejects an empty 'in' list with an
     * IllegalArgumentException.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereArrayContains(String field, Object value) {
        for (Object[] filter : filters) {
            if ("array-contains".equals(filter[1])) {
                throw new IllegalArgumentException("Invalid Query. You cannot use more than one 'array_contains' filter.");
            }
        }
        return where(field, "array-contains", value);
    }

    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, op, Mapper.serialize(value)});
        return new Query(firestore, path, more, orders, limit);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[] {field, direction});
        return new Query(firestore, path, filters, more, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        // The task is already complete when it is returned, whereas the SDK's task completes
        // asynchronously.
        return Tasks.forResult(snapshot());
    }

    public Task<QuerySnapshot> get(Source source) {
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(null, this, listener);
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> result = new ArrayList<>();
        synchronized (firestore) {
            String prefix = path + "/";
            // Keys from "path/" up to "path0" ('0' follows '/') are everything under the collection.
            for (Map.Entry<String, Map<String, Object>> e : firestore.docs.subMap(prefix, path + "0").entrySet()) {
                if (e.getKey().indexOf('/', prefix.length()) < 0 && matches(e.getValue())) {
                    result.add(new QueryDocumentSnapshot(firestore, e.getKey(), e.getValue()));
                }
            }
        }
        for (Object[] order : orders) {
            result.removeIf(d -> !d.contains((String) order[0]));
        }
        result.sort((a, b) -> {
            for (Object[] order : orders) {
                int c = Mapper.compare(a.get((String) order[0]), b.get((String) order[0]));
                if (c != 0) {
                    return order[1] == Direction.DESCENDING ? -c : c;
                }
            }
            return 0;
        });
        return new QuerySnapshot(limit > 0 && result.size() > limit ? result.subList(0, (int) limit) : result);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            // The field is looked up only as a top-level key, so a dotted path such as "a.b" does
            // not reach into nested maps as it does in Firestore.
            Object value = data.get((String) filter[0]);
            boolean present = data.containsKey((String) filter[0]);
            boolean ok;
            switch ((String) filter[1]) {
                case "==":
                    ok = present && Mapper.equal(value, filter[2]);
                    break;
                case "in":
                    ok = present && anyEqual((List<?>) filter[2], value);
                    break;
                default:
                    ok = value instanceof List && anyEqual((List<?>) value, filter[2]);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean anyEqual(List<?> values, Object value) {
        for (Object candidate : values) {
            if (Mapper.equal(candidate, value)) {
                return true;
            }
        }
        return false;
    }
}
