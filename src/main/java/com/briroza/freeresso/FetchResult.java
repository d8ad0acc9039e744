package com.briroza.freeresso;

/** A station url resolved to its stream, with the stream's ICY headers. */
public class FetchResult {
    public final String streamUrl;
    /** Bytes of audio between two metadata blocks; 0 when the stream sends no metadata. */
    public final int metaInt;
    public final String genre;

    public FetchResult(String streamUrl, int metaInt, String genre) {
        this.streamUrl = streamUrl;
        this.metaInt = metaInt;
        this.genre = genre;
    }
}
