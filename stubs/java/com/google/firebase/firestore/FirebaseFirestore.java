// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore): a local
// document store. Each collection is one JSON file, <app files>/firestore/<collection>.json,
// holding {documentId: {field: value}}; loaded on first use and written on every change.
// Snapshot listeners are called on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.LocalBackend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private File dir;
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    private FirebaseFirestore(File dir) {
        this.dir = dir;
    }

    /**
     * One store, kept in the running application's files directory (a new one for each Robolectric application): a
     * reference kept across applications (e.g. by an app singleton) follows the new one too.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore(LocalBackend.dir("firestore"));
        }
        return instance;
    }

    /** Moves to the running application's files directory, forgetting what was loaded from another one. */
    private void follow() {
        File now = LocalBackend.dir("firestore");
        if (!now.equals(dir)) {
            dir = now;
            collections.clear();
            listeners.clear();
        }
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null || collectionPath.trim().isEmpty()) {
            throw new IllegalArgumentException("Provided collection path must not be null or empty.");
        }
        return new CollectionReference(this, collectionPath.replaceAll("^/+|/+$", ""));
    }

    // ---- the store (package-private) ----

    /** Runs the work now, on the calling thread, and gives its outcome as a completed task. */
    static <T> Task<T> task(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            source.setResult(work.call());
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private LinkedHashMap<String, Map<String, Object>> load(String collection) throws IOException {
        follow();
        LinkedHashMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            try {
                JSONObject json = LocalBackend.readJson(file(collection));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String id = it.next();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) Values.fromJson(json.getJSONObject(id));
                    docs.put(id, data);
                }
            } catch (JSONException e) {
                throw new IOException("corrupt collection " + collection, e);
            }
            collections.put(collection, docs);
        }
        return docs;
    }

    private File file(String collection) throws UnsupportedEncodingException {
        return new File(dir, URLEncoder.encode(collection, "UTF-8") + ".json");
    }

    private void save(String collection) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, Object>> e : load(collection).entrySet()) {
                json.put(e.getKey(), Values.toJson(e.getValue()));
            }
        } catch (JSONException e) {
            throw new IOException("cannot store collection " + collection, e);
        }
        LocalBackend.writeJson(file(collection), json);
    }

    /** A copy of the document's fields, or null when it does not exist. */
    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String collection, String id) throws IOException {
        return (Map<String, Object>) Values.copy(load(collection).get(id));
    }

    /** A copy of all documents of the collection, in the order they were written. */
    @SuppressWarnings("unchecked")
    synchronized LinkedHashMap<String, Map<String, Object>> readAll(String collection) throws IOException {
        LinkedHashMap<String, Map<String, Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : load(collection).entrySet()) {
            copy.put(e.getKey(), (Map<String, Object>) Values.copy(e.getValue()));
        }
        return copy;
    }

    /** Replaces the document (creating it), or with update=true sets the given field paths of an existing one. */
    synchronized void write(String collection, String id, Map<String, Object> fields, boolean update) throws IOException {
        LinkedHashMap<String, Map<String, Object>> docs = load(collection);
        Map<String, Object> old = docs.get(id);
        Map<String, Object> data;
        if (update) {
            if (old == null) {
                throw new IOException("NOT_FOUND: No document to update: " + collection + "/" + id);
            }
            data = old;
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                Values.set(data, e.getKey(), e.getValue());
            }
        } else {
            data = fields;
        }
        docs.put(id, data);
        try {
            save(collection);
        } catch (IOException e) {
            collections.remove(collection);
            throw e;
        }
        notifyListeners(collection, id);
    }

    /** Removes the document; nothing happens when it does not exist. */
    synchronized void delete(String collection, String id) throws IOException {
        if (load(collection).remove(id) != null) {
            save(collection);
            notifyListeners(collection, id);
        }
    }

    synchronized ListenerRegistration listen(final String collection, final String id,
                                             final EventListener<DocumentSnapshot> listener) {
        follow();
        final String key = collection + "/" + id;
        List<EventListener<DocumentSnapshot>> list = listeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(key, list);
        }
        list.add(listener);
        deliver(collection, id, listener);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                synchronized (FirebaseFirestore.this) {
                    List<EventListener<DocumentSnapshot>> l = listeners.get(key);
                    if (l != null) {
                        l.remove(listener);
                    }
                }
            }
        };
    }

    private void notifyListeners(String collection, String id) {
        List<EventListener<DocumentSnapshot>> list = listeners.get(collection + "/" + id);
        if (list != null) {
            for (EventListener<DocumentSnapshot> l : new ArrayList<>(list)) {
                deliver(collection, id, l);
            }
        }
    }

    /** Reads the document now and hands the snapshot to the listener on the main thread (if still registered). */
    private void deliver(String collection, String id, final EventListener<DocumentSnapshot> listener) {
        final String key = collection + "/" + id;
        DocumentSnapshot snapshot = null;
        FirebaseFirestoreException error = null;
        try {
            snapshot = new DocumentSnapshot(new DocumentReference(this, collection, id), read(collection, id));
        } catch (IOException e) {
            error = new FirebaseFirestoreException(e.getMessage(), e);
        }
        final DocumentSnapshot value = snapshot;
        final FirebaseFirestoreException failure = error;
        LocalBackend.postToMain(new Runnable() {
            @Override
            public void run() {
                List<EventListener<DocumentSnapshot>> l;
                synchronized (FirebaseFirestore.this) {
                    l = listeners.get(key);
                }
                if (l != null && l.contains(listener)) {
                    listener.onEvent(value, failure);
                }
            }
        });
    }
}
