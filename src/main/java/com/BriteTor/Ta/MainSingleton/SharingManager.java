package com.BriteTor.Ta.MainSingleton;

import android.content.Context;

import com.BriteTor.Ta.ContentManager;
import com.BriteTor.Ta.ContentUploadManager;

import java.io.File;

/** The content managers of the session and the content open in each view (1 main, 2 and 3 sub). */
public class SharingManager {
    private static final SharingManager instance = new SharingManager();

    /** The content file open in one view; 0, 0 when none is. */
    public static class OpenContentInfo {
        public long contentID;
        public long fileID;
    }

    private ContentManager contentManager;
    private final ContentUploadManager contentUploadManager = new ContentUploadManager();
    private final OpenContentInfo[] openContents = new OpenContentInfo[4];

    private SharingManager() {
        initOpenContent();
    }

    public static SharingManager getInstance() { return instance; }

    public ContentManager getContentManager() { return contentManager; }
    public void setContentManager(ContentManager manager) { contentManager = manager; }
    public ContentUploadManager getContentUploadManager() { return contentUploadManager; }

    /** The CSS is used when the meeting entry named one. */
    public boolean getUseCSS() {
        String ip = Main.getInstance().getLauncherParam().cssIP();
        return ip != null && !ip.isEmpty();
    }

    public synchronized void initOpenContent() {
        for (int i = 0; i < openContents.length; i++) openContents[i] = new OpenContentInfo();
    }

    public synchronized OpenContentInfo getOpenContent(int viewNum) { return openContents[viewNum]; }

    public synchronized void setOpenContent(long contentID, long fileID, int viewNum) {
        openContents[viewNum].contentID = contentID;
        openContents[viewNum].fileID = fileID;
    }

    /** Closes any file of the content in every view. */
    public synchronized void closeContentFileByContentID(long contentID) {
        for (OpenContentInfo open : openContents) {
            if (open.contentID == contentID) {
                open.contentID = 0;
                open.fileID = 0;
            }
        }
    }

    /** Deletes the content files downloaded in earlier meetings (ContentManager's filesDir/contents). */
    public void cleanUnUseShareDocument(Context context) {
        if (context == null) return;
        File[] files = new File(context.getFilesDir(), "contents").listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
