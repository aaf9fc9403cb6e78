/*
 * Stand-in for DatabaseError of the Firebase Realtime Database SDK (not served by any registry):
 * why a listener was cancelled - here, the database file could not be read.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message, null);
    }
}
