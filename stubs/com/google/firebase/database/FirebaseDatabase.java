/*
 * Stand-in for FirebaseDatabase of the Firebase Realtime Database SDK (not served by any registry).
 * There is no server: the whole database is a JSON file whose path is the system property
 * cardashboard.firebase.database.file, read afresh for each listener added. Listeners are called on
 * the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseDatabase {
    private static final String DATABASE_FILE_PROPERTY = "cardashboard.firebase.database.file";
    private static FirebaseDatabase instance;

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * The node at a slash-separated path ("" is the root): a JSONObject, JSONArray, String, Number,
     * Boolean, or null when nothing is stored there.
     */
    Object read(String path) throws IOException, JSONException {
        String file = System.getProperty(DATABASE_FILE_PROPERTY);
        if (file == null) {
            throw new IOException("No database file set in " + DATABASE_FILE_PROPERTY);
        }
        Object node;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            node = new JSONObject(out.toString("UTF-8"));
        }
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
            }
        }
        return node == JSONObject.NULL ? null : node;
    }
}
