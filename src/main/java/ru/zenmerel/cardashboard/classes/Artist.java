package ru.zenmerel.cardashboard.classes;

/**
 * Artist metadata read from the media store. Counts are kept as the strings the cursor returns.
 * The art stays null until setArt is called.
 */
public class Artist {
    private long id;
    private String name;
    private String key;
    private String numberOfAlbums;
    private String numberOfTracks;
    private String art;

    public Artist(long id, String name, String key, String numberOfAlbums, String numberOfTracks) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.numberOfAlbums = numberOfAlbums;
        this.numberOfTracks = numberOfTracks;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumberOfAlbums() {
        return numberOfAlbums;
    }

    public String getNumberOfTracks() {
        return numberOfTracks;
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }
}
