package ru.zenmerel.cardashboard.classes;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One slot of the applications page: its id and the package placed in it ("" when empty).
 */
public class Apps {
    private int id;
    private String packageName;

    /**
     * Reads the cursor's current row of the apps table; the cursor is not moved or closed.
     */
    public Apps(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        packageName = cursor.getString(cursor.getColumnIndex("packageName"));
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * A row of the apps table.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("packageName", packageName);
        return cv;
    }
}
