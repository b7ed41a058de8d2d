package com.BriteTor.Ta;

import java.util.ArrayList;

/**
 * One shared content of the CSS list. contentValue is its number of files; secondFlag = accessible;
 * rotate counts quarter turns; breakout is the breakout session number (0 = main).
 */
public class ContentInfo {
    private final long contentID;
    String contentName;
    private final byte contentType;
    final long fileCount;
    boolean accessable;
    boolean del;
    byte rotate;
    private final int breakout;
    boolean fileListRequested;
    final ArrayList<ContentFileInfo> files = new ArrayList<>();

    public ContentInfo(long contentID, String contentName, byte contentType, long contentValue,
                       boolean firstFlag, boolean secondFlag, byte rotate, byte breakout) {
        this.contentID = contentID;
        this.contentName = contentName == null ? "" : contentName;
        this.contentType = contentType;
        this.fileCount = contentValue;
        this.accessable = secondFlag;
        this.rotate = rotate;
        this.breakout = breakout;
    }

    public long contentID() { return contentID; }

    public String contentName() { return contentName; }

    public byte contentType() { return contentType; }

    public int breakoutSessionNumber() { return breakout; }

    public boolean isDel() { return del; }

    public boolean isAccessable() { return accessable; }

    public int numberOfFile() { return files.size(); }

    public ContentFileInfo getFileByIndex(int index) {
        return index >= 0 && index < files.size() ? files.get(index) : null;
    }

    /** The first file's ID: the one file of a single-file content, 0 while none is known. */
    public long fileID() {
        return files.isEmpty() ? 0 : files.get(0).fileID();
    }
}
