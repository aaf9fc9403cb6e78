package ru.zenmerel.cardashboard.classes;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One track: file path, title, album, artist and duration in milliseconds. Serializable so it can
 * travel in the player's broadcast intents.
 */
public class Audio implements Serializable {
    private String data;
    private String title;
    private String album;
    private String artist;
    private long duration;

    public Audio(String data, String title, String album, String artist, long duration) {
        this.data = data;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
    }

    /**
     * Reads the cursor's current row of the playlist table; the cursor is not moved or closed.
     */
    public Audio(Cursor cursor) {
        data = cursor.getString(cursor.getColumnIndex("data"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        album = cursor.getString(cursor.getColumnIndex("album"));
        artist = cursor.getString(cursor.getColumnIndex("artist"));
        duration = cursor.getLong(cursor.getColumnIndex("duration"));
    }

    /**
     * A row of the playlist table.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        cv.put("title", title);
        cv.put("album", album);
        cv.put("artist", artist);
        cv.put("duration", duration);
        return cv;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }
}
