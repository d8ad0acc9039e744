package com.briroza.freeresso;

/** One entry of the audio cache: where a url's file is, how far it got, and whether it is there. */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public String path = "";
    public int progress;
    /** Set once the file is downloaded, cleared when it is deleted. */
    public boolean flag;

    public static CacheItem empty() { return new CacheItem(); }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.path = path;
        item.progress = progress;
        item.flag = flag;
        return item;
    }
}
