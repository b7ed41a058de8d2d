package com.BriteTor.Ta;

/** One file (page) of a shared content; downloadState 0 = not local, 1 = queued or downloading, 2 = ready at path(). */
public class ContentFileInfo {
    private final long contentID;
    private final long fileID;
    String displayName = "";
    byte rotate;
    int downloadState;
    String path;

    public ContentFileInfo(long contentID, long fileID) {
        this.contentID = contentID;
        this.fileID = fileID;
    }

    public long contentID() { return contentID; }

    public long fileID() { return fileID; }

    public String displayName() { return displayName; }

    public int downloadState() { return downloadState; }

    public String path() { return path; }

    public byte rotate() { return rotate; }
}
