/*
 * Stand-in for ChildEventListener of the Firebase Realtime Database SDK (not served by any
 * registry). The database file never changes while read, so only additions and a cancelled read
 * are ever reported.
 */
package com.google.firebase.database;

public interface ChildEventListener {
    /**
     * @param previousChildName key of the child before this one, null for the first
     */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
