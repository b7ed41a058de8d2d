/*
 * Holds the single ContentsNavigator and forwards every event here to its registered listener.
 * Sharing writes a page into a new file under the content directory on a worker, then hands that
 * file to the upload manager. Any exception on that path is logged and reported to the listener as
 * onUploadFinished(false). Viewing records which content is shown, so a later removal of that
 * content can close it. It also queues a download when the file is not in state 2, and decodes
 * incoming draw packets into strokes for the listener.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.BriteTor.Ta.ContentManager
import com.BriteTor.Ta.ContentUploadManager
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.MainSingleton.SharingManager
import com.BriteTor.Ta.R
import com.BriteTor.Ta.TFDraw
import com.BriteTor.Ta.TPacket
import com.BriteTor.Ta.Threading.WorkBehaviour
import com.BriteTor.Ta.Utils.Logout
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** The shared contents as the screens see them: sharing new ones, and what the open one shows. */
object ContentFactory {
    /**
     * One instance for the process; registerListener replaces its listener, so only the last
     * registered screen receives the calls below, and with none registered each call does nothing.
     */
    private val navigator = ContentsNavigator()

    fun getNavigator(): ContentsNavigator = navigator

    fun updateAuthority() {
        navigator.listener?.onAuthorityUpdated()
    }

    object Layout {
        /** The status bar's height, above the pages. */
        fun getViewMarginTop(context: Context): Int {
            // getIdentifier returns 0 when the platform has no such dimension, so the margin falls
            // back to 0 instead of reading resource 0.
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }
    }

    object Contents {
        private const val TYPE_IMAGE: Byte = 2
        private const val TYPE_WHITEBOARD: Byte = 3
        /**
         * 0 means nothing is shown; push sets it and close resets it, so onContentRemoved can
         * match a removal against the open content.
         */
        private var shownContentID = 0L

        /**
         * The whiteboard is a 1280×720 page filled with one colour and encoded as PNG, which is
         * lossless, so the quality value 100 has no effect; for example, (255, 255, 255) gives a
         * white page.
         */
        fun doShareWhiteBoardAsync(r: Int, g: Int, b: Int, listener: ContentUploadManager.Listener?) {
            shareAsync(TYPE_WHITEBOARD, Main.getString(R.string.content_whiteboard_name), listener) { out ->
                val page = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
                page.eraseColor(Color.rgb(r, g, b))
                page.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }

        /**
         * Copies the file's bytes unchanged; a missing or unreadable path throws inside the worker
         * and ends as onUploadFinished(false).
         */
        fun doShareImageAsync(path: String, listener: ContentUploadManager.Listener) {
            shareAsync(TYPE_IMAGE, File(path).name, listener) { out ->
                File(path).inputStream().use { it.copyTo(out) }
            }
        }

        /**
         * A null uri, or a resolver that returns no stream, throws at the !! inside the worker and
         * takes the same failure path.
         */
        fun doShareImageAsync(context: Context, displayName: String, uri: Uri?, listener: ContentUploadManager.Listener) {
            shareAsync(TYPE_IMAGE, displayName, listener) { out ->
                context.contentResolver.openInputStream(uri!!)!!.use { it.copyTo(out) }
            }
        }

        /** Writes the page into app storage off the UI thread, then uploads it as a new content. */
        private fun shareAsync(type: Byte, name: String, listener: ContentUploadManager.Listener?, write: (OutputStream) -> Unit) {
            object : WorkBehaviour() {
                override fun run() {
                    try {
                        // The name carries System.nanoTime, so successive shares write to
                        // different files.
                        val file = File(ContentManager.contentDir(), "upload_" + System.nanoTime())
                        // use closes the stream after write returns or throws, so upload only
                        // starts on a file that was fully written and closed.
                        FileOutputStream(file).use(write)
                        SharingManager.getInstance().contentUploadManager.upload(type, name, file, listener)
                    } catch (e: Exception) {
                        Logout.e("ContentFactory", "share $name", e)
                        listener?.onUploadFinished(false)
                    }
                }
            }.execute()
        }

        /** Shows (contentID, fileID) on the Share page; a file not here yet is fetched first. */
        fun push(contentID: Long, fileID: Long) {
            shownContentID = contentID
            val manager = SharingManager.getInstance().contentManager
            // A file that is not known at all gives null, and null != 2, so it is queued for
            // download just like one still downloading.
            if (manager.getContentFile(contentID, fileID)?.downloadState() != 2) {
                manager.addContentFileToFirstDownloadContentFileArray(contentID, fileID)
            }
            // The listener is told even before the download finishes.
            navigator.listener?.onContentInserted(contentID, fileID)
        }

        fun save() {
            navigator.listener?.onAnnotationSaveRequested()
        }

        fun close() {
            shownContentID = 0
            navigator.listener?.onClosed()
        }

        /** A deleted content that is on the Share page closes there. */
        fun onContentRemoved(contentID: Long) {
            // Removals of any other content leave the open page as it is.
            if (contentID == shownContentID) close()
        }

        /** obj is Main's map: "buffer" is the packet at the stroke's WORD length. */
        fun onReceiveDrawData(obj: Any?) {
            // Anything that is not a map holding a TPacket under "buffer" is ignored, and the
            // listener is not told.
            val packet = (obj as? Map<*, *>)?.get("buffer") as? TPacket ?: return
            navigator.listener?.onAnnotationUpdated(TFDraw.read(packet))
        }

        fun onReceiveDrawClear() {
            navigator.listener?.onAnnotationCleared()
        }
    }
}
