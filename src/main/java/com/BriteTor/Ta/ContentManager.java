/*
 * Keeps the session's shared contents, one record per file, and a queue that downloads one file at
 * a time from the CSS. A content waits in nonFileListContents until its file list has fully
 * arrived, then moves to contents and is announced. startContentFileListRecv must run first: until
 * then no file list is requested and no download starts. A download goes through startNextDownload
 * (request), procContentControlSubFileDownloadResult (opens the output file),
 * procContentControlSubFileData (appends chunks) and finishDownload (marks the file ready,
 * acknowledges it, starts the next). Every public instance method is synchronized, so these fields
 * are shared only under this object's lock.
 */
package com.BriteTor.Ta;

import android.content.Context;

import com.BriteTor.Ta.Main2.SharePages.ContentFactory;
import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.Utils.Logout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The CSS contents of the session, their files and the download queue; files land in
 * filesDir/contents/<contentID>_<fileID>. Content types: 1 document, 2 image, 3 whiteboard,
 * 4 video, 5 audio, 6 web, 7 and up multi-page.
 * What the CSS sends beyond Main's readers (cmd -54 ContentList / -55 ContentControl):
 *  list items (-54/2, -54/5): contentValue = number of files; firstFlag = approved, secondFlag = accessible.
 *  file items (-54/4, answer to the file list request -54/3): one packet per file, first DWORD = file count.
 *  update (-54/6): the three bytes are approval, accessible, deleted (-1 = unchanged) as in -54/6 sent.
 *  file update (-54/7): fileFlag = has annotation; the name replaces the display name.
 *  download: request -55/9 (blockCount 0 = whole file) → result -55/10 [session, contentID, fileID,
 *  result 1, file size] → data -55/12 [contentID, fileID, offset, file size, WORD n, n bytes]
 *  (n ≤ 7936, in order) → the client acknowledges -55/10 with result 1 once the file is complete.
 */
public class ContentManager {
    private static final String TAG = "ContentManager";
    /**
     * Contents whose file list is complete; getContentByID looks here before nonFileListContents.
     */
    private final ArrayList<ContentInfo> contents = new ArrayList<>();
    /**
     * Contents still collecting their file list; file items are accepted only for contents in this
     * list.
     */
    private final ArrayList<ContentInfo> nonFileListContents = new ArrayList<>();
    /**
     * One record per (contentID, fileID) under key(). The same object is referenced from a
     * content's files list and from downloadQueue, so a state change is seen through all of them.
     */
    private final HashMap<String, ContentFileInfo> files = new HashMap<>();
    /**
     * Files waiting to download, with the next one at index 0.
     */
    private final ArrayList<ContentFileInfo> downloadQueue = new ArrayList<>();
    /**
     * The file currently being fetched, or null; at most one download runs.
     */
    private ContentFileInfo downloading;
    /**
     * Opened only after the CSS accepts the request and null again after finishing or ending.
     * procContentControlSubFileData drops data while it is null.
     */
    private FileOutputStream downloadOut;
    /**
     * Taken from the result packet's last field; the download finishes when downloaded reaches it.
     */
    private long downloadSize;
    /**
     * Sum of the chunk lengths written so far for the running download.
     */
    private long downloaded;
    /**
     * False until startContentFileListRecv and again after reset; startNextDownload sends nothing
     * while it is false.
     */
    private boolean cssReady;
    /**
     * Pre-incremented, so the first number handed out is 1; reset leaves it counting.
     */
    private long uniqueNumber;

    /**
     * Any value outside 1 to 6, including the multi-page types from 7 up, gets the "other" name.
     */
    public static String getContentTypeName(byte contentType) {
        int id;
        switch (contentType) {
            case 1: id = R.string.content_type_document; break;
            case 2: id = R.string.content_type_image; break;
            case 3: id = R.string.content_type_whiteboard; break;
            case 4: id = R.string.content_type_video; break;
            case 5: id = R.string.content_type_audio; break;
            case 6: id = R.string.content_type_web; break;
            default: id = R.string.content_type_other;
        }
        return Main.getInstance().getString(id);
    }

    /**
     * mkdirs runs on every call, so the directory exists before a FileOutputStream is opened in
     * it. An existing directory is left as it is.
     */
    public static File contentDir() {
        Context context = Main.getInstance().getAppContext();
        File dir = new File(context.getFilesDir(), "contents");
        dir.mkdirs();
        return dir;
    }

    /**
     * For example, content 12 and file 3 give "12_3". This is also the downloaded file's name
     * under contentDir().
     */
    private static String key(long contentID, long fileID) {
        return contentID + "_" + fileID;
    }

    public synchronized long getUniqueNumber() {
        return ++uniqueNumber;
    }

    /**
     * Returns null when the ID is in neither list.
     */
    public synchronized ContentInfo getContentByID(long contentID) {
        for (ContentInfo c : contents) if (c.contentID() == contentID) return c;
        for (ContentInfo c : nonFileListContents) if (c.contentID() == contentID) return c;
        return null;
    }

    public synchronized ContentFileInfo getContentFile(long contentID, long fileID) {
        return files.get(key(contentID, fileID));
    }

    /**
     * Returns the existing record or creates and registers one. This way a file queued before its
     * list arrives and the same file in the list are one object. Callers already hold the lock.
     */
    private ContentFileInfo fileFor(long contentID, long fileID) {
        ContentFileInfo file = files.get(key(contentID, fileID));
        if (file == null) {
            file = new ContentFileInfo(contentID, fileID);
            files.put(key(contentID, fileID), file);
        }
        return file;
    }

    public synchronized void addContentToNonFileListContentArray(ContentInfo info) {
        nonFileListContents.add(info);
    }

    public synchronized int numberOfNonFileListContent() {
        return nonFileListContents.size();
    }

    /** Asks the CSS for the file list of every content still waiting for it; downloads may start now. */
    public synchronized void startContentFileListRecv() {
        cssReady = true;
        // Iterates a copy because completeContent removes from nonFileListContents during the
        // loop.
        for (ContentInfo c : new ArrayList<>(nonFileListContents)) {
            // A content with no files has no list to wait for and is listed at once.
            if (c.fileCount == 0) {
                completeContent(c);
            } else if (!c.fileListRequested) {
                c.fileListRequested = true;
                Main.getInstance().sendContentListSubFileListRequest(c.contentID());
            }
        }
        // Downloads queued before the CSS was ready start here.
        startNextDownload();
    }

    public synchronized void addContentFileToCurrentFileListRecvContentByContentID(
            long contentID, long fileID, String fileName, String fileInfo, boolean hasAnnotation, int crc) {
        ContentInfo content = null;
        // If the content is listed already or unknown, the item is dropped.
        for (ContentInfo c : nonFileListContents) if (c.contentID() == contentID) content = c;
        if (content == null) return;
        ContentFileInfo file = fileFor(contentID, fileID);
        file.displayName = fileName == null ? "" : fileName;
        // The file takes the content's current rotation.
        file.rotate = content.rotate;
        String uploaded = SharingManager.getInstance().getContentUploadManager().getUploadedPath(contentID, fileID);
        // A file this client uploaded itself is marked ready at its local path instead of being
        // fetched, and any queued download of it is dropped.
        if (uploaded != null && file.downloadState != 2) {
            file.path = uploaded;
            file.downloadState = 2;
            downloadQueue.remove(file);
        }
        // The contains check keeps a repeated packet from counting twice toward fileCount.
        if (!content.files.contains(file)) content.files.add(file);
        // Completes on the last distinct file; for example, fileCount 3 completes when the third
        // file arrives.
        if (content.numberOfFile() >= content.fileCount) completeContent(content);
    }

    /** A content with all its files moves to the list; its open file is shown or fetched, an own upload is opened for all. */
    private void completeContent(ContentInfo content) {
        nonFileListContents.remove(content);
        contents.add(content);
        Main.getInstance().postMessage(60, content);
        // If the file open according to getOpenContent(1) belongs to this content, it is refreshed
        // when already local and otherwise put first in the queue.
        SharingManager.OpenContentInfo open = SharingManager.getInstance().getOpenContent(1);
        if (open.contentID == content.contentID()) {
            ContentFileInfo file = files.get(key(open.contentID, open.fileID));
            if (file != null && file.downloadState == 2) postRefresh(file);
            else queueFirst(open.contentID, open.fileID);
        }
        // The file count is checked first, and && short-circuits, so an own upload's share is not
        // consumed while getFileByIndex(0) would still return null.
        if (content.numberOfFile() > 0 && SharingManager.getInstance().getContentUploadManager().takeShare(content.contentID())) {
            Main.getInstance().postMessage(36, content.getFileByIndex(0));
        }
    }

    public synchronized void procContentListSubUpdate(long contentID, byte isApproval, byte isAccessable, byte isDelete, String contentName) {
        ContentInfo content = getContentByID(contentID);
        if (content == null) return;
        // -1 leaves a field unchanged; any other value sets true when nonzero, so 0 gives false.
        if (isAccessable != -1) content.accessable = isAccessable != 0;
        if (isDelete != -1) content.del = isDelete != 0;
        // A null or empty name keeps the current one.
        if (contentName != null && !contentName.isEmpty()) content.contentName = contentName;
        Main.getInstance().postMessage(44, contentID);
    }

    public synchronized void procContentListSubFileUpdate(long contentID, long fileID, byte fileFlag, String fileName) {
        ContentFileInfo file = files.get(key(contentID, fileID));
        // Only a file that is already known gets renamed; message 44 carries the contentID.
        if (file == null) return;
        if (fileName != null && !fileName.isEmpty()) file.displayName = fileName;
        Main.getInstance().postMessage(44, contentID);
    }

    public synchronized void procMessageSubContentsRotate(long contentID, long fileID, byte rotate) {
        ContentFileInfo file = files.get(key(contentID, fileID));
        if (file != null) file.rotate = rotate;
    }

    public synchronized void procMessageSubContentsRotateAll(long contentID, byte rotate) {
        ContentInfo content = getContentByID(contentID);
        if (content == null) return;
        // The content's rotation is stored too, so files that arrive later take it in
        // addContentFileToCurrentFileListRecvContentByContentID.
        content.rotate = rotate;
        for (ContentFileInfo f : content.files) f.rotate = rotate;
    }

    /** Removes the content, its files and their queued downloads; it leaves the share list and the Share page. */
    public synchronized void removeContent(ContentInfo content) {
        contents.remove(content);
        nonFileListContents.remove(content);
        // Iterates a copy of the values because entries are removed from the map inside the loop.
        for (ContentFileInfo f : new ArrayList<>(files.values())) {
            if (f.contentID() != content.contentID()) continue;
            files.remove(key(f.contentID(), f.fileID()));
            downloadQueue.remove(f);
            // If the running download belongs to this content, the CSS is told to abort and the
            // stream is closed before the record goes.
            if (f == downloading) {
                Main.getInstance().sendContentControlSubFileDownloadAbort(f.contentID(), f.fileID());
                endDownload();
            }
        }
        Main.getInstance().postMessage(61, content);
        ContentFactory.Contents.INSTANCE.onContentRemoved(content.contentID());
        // With the current download cleared, the next queued file can start.
        startNextDownload();
    }

    public synchronized void reset() {
        // Closes an open stream first. Once cssReady is false, later queueing waits for
        // startContentFileListRecv.
        if (downloading != null) endDownload();
        contents.clear();
        nonFileListContents.clear();
        files.clear();
        downloadQueue.clear();
        cssReady = false;
    }

    //region download
    public synchronized void addContentFileToFirstDownloadContentFileArray(long contentID, long fileID) {
        queueFirst(contentID, fileID);
    }

    private void queueFirst(long contentID, long fileID) {
        ContentFileInfo file = fileFor(contentID, fileID);
        // A file that is ready or already running is left alone. Otherwise it moves to the front:
        // for queue [A, B], queueFirst(B) gives [B, A].
        if (file.downloadState == 2 || file == downloading) return;
        file.downloadState = 1;
        downloadQueue.remove(file);
        downloadQueue.add(0, file);
        startNextDownload();
    }

    private void startNextDownload() {
        if (!cssReady || downloading != null || downloadQueue.isEmpty()) return;
        downloading = downloadQueue.remove(0);
        downloaded = 0;
        // The false and 0 arguments ask for the whole file in one request; the size arrives with
        // the result.
        Main.getInstance().sendContentControlSubFileDownloadRequest(downloading.contentID(), downloading.fileID(), false, (byte) 0);
    }

    public synchronized void procContentControlSubFileDownloadResult(long result, long contentID, long fileID, long extra) {
        ContentFileInfo file = downloading;
        // Only the result for the running download counts.
        if (file == null || file.contentID() != contentID || file.fileID() != fileID) return;
        try {
            // On a refusal, or a failure to open or close the file, the file goes back to 0 (not
            // local) and the next queued file starts.
            if (result != 1) throw new IOException("download refused: " + result);
            downloadSize = extra;
            downloadOut = new FileOutputStream(new File(contentDir(), key(contentID, fileID)));
            // An empty file gets no data packet, so it finishes right after opening.
            if (downloadSize == 0) finishDownload();
        } catch (IOException e) {
            Logout.e(TAG, "download " + key(contentID, fileID), e);
            file.downloadState = 0;
            endDownload();
            startNextDownload();
        }
    }

    /** offset and size follow the two IDs; the packet then holds a WORD length and that many bytes. */
    public synchronized void procContentControlSubFileData(long contentID, long fileID, long offset, long size, TPacket p) throws Exception {
        ContentFileInfo file = downloading;
        // Data for another file, or data arriving before the result opened the stream, is dropped.
        // Chunks are appended in arrival order.
        if (file == null || downloadOut == null || file.contentID() != contentID || file.fileID() != fileID) return;
        int n = p.readWORD();
        byte[] data = new byte[n];
        p.Read(data, n);
        downloadOut.write(data);
        downloaded += n;
        // For example, size 10000 arrives as 7936 + 2064 bytes; the second chunk brings downloaded
        // to 10000 and finishes.
        if (downloaded >= downloadSize) finishDownload();
    }

    private void finishDownload() throws IOException {
        ContentFileInfo file = downloading;
        // The stream is closed before the file is marked ready, so no one opens it while it is
        // still being written. A close failure propagates to the caller.
        downloadOut.close();
        downloadOut = null;
        file.path = new File(contentDir(), key(file.contentID(), file.fileID())).getPath();
        file.downloadState = 2;
        downloading = null;
        // Acknowledges with result 1 so the CSS knows the file is complete.
        Main.getInstance().sendContentControlSubFileDownloadResult(file.contentID(), file.fileID(), 1);
        SharingManager.OpenContentInfo open = SharingManager.getInstance().getOpenContent(1);
        if (open.contentID == file.contentID() && open.fileID == file.fileID()) postRefresh(file);
        startNextDownload();
    }

    /**
     * Close errors are ignored because the download is abandoned. A file still at 1 goes back to 0
     * and can be queued again. Callers start the next download themselves.
     */
    private void endDownload() {
        try {
            if (downloadOut != null) downloadOut.close();
        } catch (IOException ignored) {
        }
        downloadOut = null;
        if (downloading != null && downloading.downloadState == 1) downloading.downloadState = 0;
        downloading = null;
    }
    //endregion

    /** Message 39 makes MainActivity show the open file again, now that it is ready. */
    private static void postRefresh(ContentFileInfo file) {
        // The map carries the contentID and fileID keys to the message handler.
        HashMap<String, Object> hm = new HashMap<>();
        hm.put("contentID", file.contentID());
        hm.put("fileID", file.fileID());
        Main.getInstance().postMessage(39, hm);
    }
}
