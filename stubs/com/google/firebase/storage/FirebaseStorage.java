/*
 * Stand-in for FirebaseStorage of the Firebase Cloud Storage SDK (not served by any registry).
 * There is no bucket: stored files are those under the folder whose path is the system property
 * cardashboard.firebase.storage.dir, a reference's path naming a file below it.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final String STORAGE_DIR_PROPERTY = "cardashboard.firebase.storage.dir";
    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /**
     * The local file standing for a stored path, or null when no storage folder is set.
     */
    File fileAt(String path) {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        return dir == null ? null : new File(dir, path);
    }
}
