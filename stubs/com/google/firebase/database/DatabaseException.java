/*
 * Stand-in for DatabaseException of the Firebase Realtime Database SDK (not served by any
 * registry): a database failure as an unchecked exception.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
