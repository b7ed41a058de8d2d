package com.BriteTor.Ta;

/** A server recording or picture result: file number and file name (empty for a plain result). */
public class ServerRecordingItem {
    public final short file;
    public final String path;

    public ServerRecordingItem(short file, String path) {
        this.file = file;
        this.path = path;
    }
}
