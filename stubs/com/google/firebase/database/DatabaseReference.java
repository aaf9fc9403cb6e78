/*
 * Stand-in for DatabaseReference of the Firebase Realtime Database SDK (not served by any
 * registry): a location in the JSON file behind FirebaseDatabase, given by a slash-separated path.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }
}
