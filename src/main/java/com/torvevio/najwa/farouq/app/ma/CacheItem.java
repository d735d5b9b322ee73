/*
 * Holds one track's cache state as plain mutable fields; a new item starts with status NONE, not
 * downloaded, an empty path and progress 0.
 */
package com.torvevio.najwa.farouq.app.ma;

/**
 * One cached track: its status, whether its file is downloaded, the file's path and the play
 * progress.
 */
class CacheItem {
    enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    Status status = Status.NONE;
    boolean downloaded;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
