/*
 * Stand-in for StorageReference of the Firebase Cloud Storage SDK (not served by any registry): a
 * slash-separated path in the folder behind FirebaseStorage. The download URL is the stored file's
 * file: URI; getFile copies the stored file. A missing file fails the task. Listeners of the tasks
 * run on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File stored = storage.fileAt(path);
        if (stored != null && stored.isFile()) {
            source.setResult(Uri.fromFile(stored));
        } else {
            source.setException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return source.getTask();
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        File stored = storage.fileAt(path);
        if (stored == null || !stored.isFile()) {
            task.fail(new FileNotFoundException("Object does not exist at location: " + path));
            return task;
        }
        try (InputStream in = new FileInputStream(stored);
             OutputStream out = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            task.succeed();
        } catch (IOException e) {
            task.fail(e);
        }
        return task;
    }
}
