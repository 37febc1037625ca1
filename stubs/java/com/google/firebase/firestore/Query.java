// Stand-in for com.google.firebase.firestore.Query (firebase-firestore): equality filters,
// ordering, a startAfter cursor and a limit, run over the documents of the local store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;   // {field, value}
    private final List<Object[]> orders;    // {field, Direction}
    private final DocumentSnapshot startAfter;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), new ArrayList<Object[]>(), null, -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters,
                  List<Object[]> orders, DocumentSnapshot startAfter, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.startAfter = startAfter;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, Values.toStore(value)});
        return new Query(firestore, path, f, orders, startAfter, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(firestore, path, filters, o, startAfter, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, path, filters, orders, startAfter, limit);
    }

    /** Starts after this document in the query's order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null || !snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for startAfter().");
        }
        return new Query(firestore, path, filters, orders, snapshot, limit);
    }

    /**
     * Firestore's get() returns a task that finishes later; here the query runs at once on the
     * calling thread, inside get(), and the returned task is already complete.
     */
    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.task(new Callable<QuerySnapshot>() {
            @Override
            public QuerySnapshot call() throws Exception {
                return run();
            }
        });
    }

    private QuerySnapshot run() throws Exception {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.readAll(path).entrySet()) {
            if (matches(e.getValue())) {
                docs.add(new QueryDocumentSnapshot(new DocumentReference(firestore, path, e.getKey()), e.getValue()));
            }
        }
        Comparator<DocumentSnapshot> order = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                return Query.this.compare(a, b);
            }
        };
        Collections.sort(docs, order);
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot d : docs) {
            if (startAfter != null && order.compare(d, startAfter) <= 0) {
                continue;
            }
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add(d);
        }
        return new QuerySnapshot(result);
    }

    /** Equal to every filter; and, as in Firestore, a document without an ordered field is left out. */
    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            String field = (String) f[0];
            if (!Values.has(data, field) || !Values.equal(Values.get(data, field), f[1])) {
                return false;
            }
        }
        for (Object[] o : orders) {
            if (!Values.has(data, (String) o[0])) {
                return false;
            }
        }
        return true;
    }

    /** By each orderBy field in turn, then by document id in the direction of the last orderBy. */
    private int compare(DocumentSnapshot a, DocumentSnapshot b) {
        Direction last = Direction.ASCENDING;
        for (Object[] o : orders) {
            String field = (String) o[0];
            last = (Direction) o[1];
            int c = Values.compare(Values.get(a.fields(), field), Values.get(b.fields(), field));
            if (c != 0) {
                return last == Direction.DESCENDING ? -c : c;
            }
        }
        int c = a.getId().compareTo(b.getId());
        return last == Direction.DESCENDING ? -c : c;
    }
}
