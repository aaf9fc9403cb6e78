/*
 * Stand-in for ValueEventListener of the Firebase Realtime Database SDK (not served by any
 * registry): gets the whole value at a location, or why it could not be read.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
