/*
 * Holds one album's metadata, taken either from the current row of a MediaStore albums cursor or
 * from plain values, plus a song list that stays null until loadSongs fills it. The cursor
 * constructor reads only the row the cursor points at, so the caller must position the cursor
 * first.
 */
package ru.zenmerel.cardashboard.classes;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.List;

import ru.zenmerel.cardashboard.Utils;

public class Album {
    private String title;
    private String artist;
    private String key;
    /**
     * Null until loadSongs runs; getAudioList returns it as is.
     */
    private List<Audio> audioList;
    private String art;
    private String numberOfSongs;
    private long id;


    /**
     * Replaces audioList with the result of Utils.loadAudio. It passes null, not this album's id
     * or key, as the second argument.
     */
    public void loadSongs(Context context) {
        audioList = Utils.loadAudio(context,null);
    }

    public Album(String title, String artist, String key, String art, String numberOfSongs, long id) {
        this.title = title;
        this.artist = artist;
        this.key = key;
        this.art = art;
        this.numberOfSongs = numberOfSongs;
        this.id = id;
    }

    /**
     * Looks up each column by name in the current row and stores the song count as the text that
     * getString returns.
     */
    public Album(Cursor cursor) {
        title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        key = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY));
        art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        numberOfSongs = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
        id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getKey() {
        return key;
    }

    public List<Audio> getAudioList() {
        return audioList;
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public String getNumberOfSongs() {
        return numberOfSongs;
    }

    public void setNumberOfSongs(String numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
