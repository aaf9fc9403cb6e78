package ru.zenmerel.cardashboard;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * The device's media store (authority "media"), which Robolectric lacks: the host inserts tracks as the media scanner
 * would, and the audio, artists and artist's albums tables are answered from one in-memory table, with the callers'
 * projections, selections, selection args and sort orders applied by SQLite.
 */
public class MediaStoreHost extends ContentProvider {
    private static final String ARTISTS = "(select artist_id as _id, artist_key, artist,"
            + " count(distinct album_id) as number_of_albums, count(*) as number_of_tracks from audio group by artist_id)";
    private static final String ALBUMS = "(select album_id as _id, album, artist, artist_id, album_key, max(album_art) as album_art,"
            + " count(*) as numsongs, min(year) as minyear from audio group by album_id)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio (_id integer primary key, _data text, title text, album text, album_id int,"
                + " album_key text, album_art text, artist text, artist_id int, artist_key text, duration int,"
                + " track int, year int, is_music int default 1)");
        return true;
    }

    /** external/audio/media, external/audio/artists, external/audio/artists/#/albums. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(path.get(2).equals("media") ? "audio" : path.size() == 3 ? ARTISTS : ALBUMS);
        if (path.size() == 5) {
            selection = DatabaseUtils.concatenateWhere("artist_id = ?", selection);
            args = DatabaseUtils.appendSelectionArgs(new String[]{path.get(3)}, args == null ? new String[0] : args);
        }
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    /** A scanned track: its artist and album get ids and keys as in the media store. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String artist = values.getAsString("artist");
        String album = values.getAsString("album");
        values.put("artist_id", id("artist_id", "artist = ?", artist));
        values.put("album_id", id("album_id", "artist = ? and album = ?", artist, album));
        // Keys are the lower-cased names: MediaStore.Audio.keyFor gives "" for Cyrillic under Robolectric.
        values.put("artist_key", artist.toLowerCase(Locale.ROOT));
        values.put("album_key", album.toLowerCase(Locale.ROOT));
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    private long id(String column, String where, String... args) {
        return DatabaseUtils.longForQuery(db, "select coalesce((select " + column + " from audio where " + where
                + "), (select ifnull(max(" + column + "), 0) + 1 from audio))", args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
