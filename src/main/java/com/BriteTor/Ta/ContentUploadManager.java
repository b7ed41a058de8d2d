package com.BriteTor.Ta;

import com.BriteTor.Ta.MainSingleton.Main;
import com.BriteTor.Ta.MainSingleton.SharingManager;
import com.BriteTor.Ta.Utils.Logout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Uploads one local file as a new single-file content through Main's CSS senders:
 * -55/1 prepare → CSS -55/4 [userCode4CSS, 0, new contentID, result 1] → -55/5 file prepare
 * (fileID 0, page 1, size, blockCount 0, name) → CSS -55/8 [userCode4CSS, contentID, fileID the CSS
 * assigned, result 1] → -55/12 data [contentID, fileID, offset, file size, WORD n, n bytes] (n ≤ 7936)
 * → -55/7 file complete → -55/3 complete. The CSS then announces the content (-54/5) to every user;
 * the uploader already holds the file and opens it for everybody once it is listed.
 */
public class ContentUploadManager {
    public interface Listener {
        void onUploadFinished(boolean success);
    }

    private static final int CHUNK = 7936;
    private File file;
    private String name;
    private Listener listener;
    private long contentID;
    private final HashMap<String, String> uploaded = new HashMap<>();
    private final HashSet<Long> shares = new HashSet<>();

    /** Starts uploading source; while another upload runs, or without CSS, the listener hears false at once. */
    public synchronized void upload(byte contentType, String contentName, File source, Listener l) {
        if (file != null || !SharingManager.getInstance().getUseCSS()) {
            if (l != null) l.onUploadFinished(false);
            return;
        }
        file = source;
        name = contentName;
        listener = l;
        contentID = 0;
        Main.getInstance().sendContentControlSubUploadPrepare(contentType, contentName, 1, true, true, false);
    }

    public synchronized void procContentControlSubUploadResult(long result, long contentID) {
        if (file == null || this.contentID != 0) return;
        if (result != 1) {
            finish(false);
            return;
        }
        this.contentID = contentID;
        Main.getInstance().sendContentControlSubFileUploadPrepare(contentID, 0, 1, file.length(), (byte) 0, name);
    }

    public synchronized void procContentControlSubFileUploadResult(long result, long contentID, long fileID) {
        if (file == null || contentID != this.contentID) return;
        try {
            if (result != 1) throw new IOException("file upload refused: " + result);
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            for (int offset = 0; offset < data.length; offset += CHUNK) {
                int n = Math.min(CHUNK, data.length - offset);
                TPacket p = Main.getInstance().createNewPacket((byte) -55);
                p.write((byte) 12);
                p.write((int) contentID);
                p.write((int) fileID);
                p.write(offset);
                p.write(data.length);
                p.write(Arrays.copyOfRange(data, offset, offset + n), (short) n);
                p.MakePacketLength();
                Main.getInstance().sendBufferToCSS(p);
            }
            Main.getInstance().sendContentControlSubFileUploadComplete(contentID, fileID);
            Main.getInstance().sendContentControlSubUploadComplete(contentID);
            uploaded.put(contentID + "_" + fileID, file.getPath());
            shares.add(contentID);
            finish(true);
        } catch (IOException e) {
            Logout.e("ContentUploadManager", "upload " + contentID, e);
            Main.getInstance().sendContentControlSubUploadAbort(contentID);
            finish(false);
        }
    }

    private void finish(boolean success) {
        Listener l = listener;
        file = null;
        listener = null;
        if (l != null) l.onUploadFinished(success);
    }

    /** The local file an upload of this session left for (contentID, fileID), or null. */
    public synchronized String getUploadedPath(long contentID, long fileID) {
        return uploaded.get(contentID + "_" + fileID);
    }

    /** True once for a content this client uploaded: it is to be opened for all when listed. */
    public synchronized boolean takeShare(long contentID) {
        return shares.remove(contentID);
    }

    /** The file's picture; a file still downloading (opening it queued it first) is waited for, up to 10 s. */
    public RescaledBitmapParam procGetFileFromPath(long contentID, long fileID) {
        ContentFileInfo info = SharingManager.getInstance().getContentManager().getContentFile(contentID, fileID);
        for (int i = 0; i < 100 && info != null && info.downloadState() == 1; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            info = SharingManager.getInstance().getContentManager().getContentFile(contentID, fileID);
        }
        return info == null || info.path() == null ? new RescaledBitmapParam(null) : RescaledBitmapParam.decode(info.path());
    }

    public synchronized void reset() {
        if (file != null) finish(false);
        uploaded.clear();
        shares.clear();
    }
}
