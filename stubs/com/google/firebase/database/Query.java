/*
 * Stand-in for Query of the Firebase Realtime Database SDK (not served by any registry): listens
 * to one location of the JSON file behind FirebaseDatabase. The file does not change while read,
 * so a child listener gets onChildAdded for each child in file order and a value listener one
 * onDataChange; an unreadable file gives onCancelled. Calls are posted to the main thread and
 * skipped once the listener is removed.
 */
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final Set<Object> listeners = new HashSet<>();

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        listeners.add(listener);
        final DatabaseReference ref = new DatabaseReference(database, path);
        read(new Delivery() {
            @Override
            public void deliver(Object children, DatabaseError failure) {
                if (failure != null) {
                    if (listeners.contains(listener)) {
                        listener.onCancelled(failure);
                    }
                } else if (children instanceof JSONObject) {
                    JSONObject object = (JSONObject) children;
                    String previous = null;
                    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!listeners.contains(listener)) {
                            return;
                        }
                        listener.onChildAdded(new DataSnapshot(ref.child(key), object.opt(key)), previous);
                        previous = key;
                    }
                }
            }
        });
        return listener;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        listeners.add(listener);
        final DatabaseReference ref = new DatabaseReference(database, path);
        read(new Delivery() {
            @Override
            public void deliver(Object value, DatabaseError failure) {
                if (!listeners.contains(listener)) {
                    return;
                }
                if (failure != null) {
                    listener.onCancelled(failure);
                } else {
                    listener.onDataChange(new DataSnapshot(ref, value));
                }
            }
        });
        return listener;
    }

    private interface Delivery {
        void deliver(Object node, DatabaseError failure);
    }

    /** Reads this location now and hands the node, or why it could not be read, to the main thread. */
    private void read(final Delivery delivery) {
        Object node = null;
        DatabaseError error = null;
        try {
            node = database.read(path);
        } catch (IOException | JSONException e) {
            error = new DatabaseError(e.toString());
        }
        final Object result = node;
        final DatabaseError failure = error;
        database.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delivery.deliver(result, failure);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        listeners.remove(listener);
    }
}
