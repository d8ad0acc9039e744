package com.briroza.freeresso;

/** What a station is playing now, read from its ICY metadata. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
