/*
 * Keeps the shown content's ids, decoded page, quarter-turn rotation and stroke list in fragment
 * fields, so they survive onDestroyView while the view references are dropped. The meeting screen
 * drives it through showContent, the annotation callbacks and onChangeAuthority, and each of these
 * ends in updateNavigationBar or a redraw of PageView. onAnnotationSaveRequested copies the
 * strokes under a content/file key, and showContent restores that copy when it switches back to
 * the same pair. PageView maps between view pixels and page units, adds a finished local stroke to
 * the list and sends it through Main.
 */
package com.BriteTor.Ta.Main2.SharePages.Fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.MainSingleton.SharingManager
import com.BriteTor.Ta.R
import com.BriteTor.Ta.RescaledBitmapParam
import com.BriteTor.Ta.TFDraw
import kotlin.math.min

/**
 * The Share tab: the open content file's page, turned by its rotation, with its annotations; a user
 * who may draw adds strokes by touch and clears them all. The state outlives the view.
 */
class FragmentShareEventPage : Fragment() {
    var contentId = 0L
        private set
    var fileId = 0L
        private set
    var page: Bitmap? = null
        private set
    var rotate = 0
        private set
    /**
     * Strokes for the current contentId/fileId pair only, with coordinates in 1/10000 of the page;
     * showContent empties it when the pair changes.
     */
    val draws = ArrayList<TFDraw>()
    /**
     * Copies of the stroke lists, keyed by key(), so later edits to draws do not change them.
     */
    private val savedDraws = HashMap<String, ArrayList<TFDraw>>()
    private var pageView: PageView? = null
    private var title: TextView? = null
    private var clear: View? = null
    private var empty: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.main2_event_pages2_share, container, false)
        title = root.findViewById(R.id.share_page_title)
        clear = root.findViewById(R.id.share_page_clear)
        empty = root.findViewById(R.id.share_page_empty)
        // Added at index 0, so the container's other children are drawn over the page.
        pageView = PageView(requireContext()).also {
            root.findViewById<FrameLayout>(R.id.share_page_container).addView(it, 0)
        }
        clear?.setOnClickListener {
            // Clears the local strokes first, then asks Main to erase all annotations.
            onAnnotationCleared()
            Main.eraseAllAnnotation()
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the state kept from before the view was destroyed to the new views.
        updateNavigationBar()
    }

    override fun onDestroyView() {
        // With these references null, the ?. calls in updateNavigationBar and the annotation
        // callbacks do nothing until a new view exists.
        pageView = null
        title = null
        clear = null
        empty = null
        super.onDestroyView()
    }

    /** (0, 0) shows nothing; a file not downloaded yet shows the empty note until it is pushed again. */
    fun showContent(contentId: Long, viewerFileId: Long) {
        // The same pair keeps its strokes. A new pair swaps in its saved copy: going from 5_1 to
        // 5_2 clears draws, then loads savedDraws["5_2"] if it exists.
        if (contentId != this.contentId || viewerFileId != fileId) {
            this.contentId = contentId
            fileId = viewerFileId
            draws.clear()
            savedDraws[key()]?.let { draws.addAll(it) }
        }
        // The page is decoded again on every call, so a second push after the download finishes
        // replaces the empty note with the page.
        val file = SharingManager.getInstance().contentManager?.getContentFile(contentId, viewerFileId)
        val path = file?.path()
        page = if (file?.downloadState() == 2 && path != null) RescaledBitmapParam.decode(path).mBitmap else null
        // Rotation counts quarter turns; a missing file gives 0.
        rotate = file?.rotate()?.toInt() ?: 0
        updateNavigationBar()
    }

    private fun key() = "${contentId}_$fileId"

    /**
     * Nothing can be drawn while no content is shown (contentId 0); otherwise share-control rights
     * or the user's own draw flag allow it.
     */
    private fun canDraw(): Boolean =
        contentId != 0L && (Main.sessionInfo.enableShareControl(0) || Main.sessionInfo.myInfo?.enableDraw() == true)

    fun updateNavigationBar() {
        title?.text = SharingManager.getInstance().contentManager?.getContentByID(contentId)?.contentName() ?: ""
        clear?.visibility = if (canDraw()) View.VISIBLE else View.GONE
        empty?.visibility = if (page == null) View.VISIBLE else View.GONE
        pageView?.invalidate()
    }

    fun onChangeAuthority() {
        updateNavigationBar()
    }

    fun onAnnotationSaveRequested() {
        // Stores a copy of the list, so later adds and clears do not change it; with nothing
        // shown, nothing is saved.
        if (contentId != 0L) savedDraws[key()] = ArrayList(draws)
    }

    fun onAnnotationUpdated(draw: TFDraw?) {
        // A null stroke is ignored.
        if (draw == null) return
        draws.add(draw)
        pageView?.invalidate()
    }

    fun onAnnotationCleared() {
        draws.clear()
        pageView?.invalidate()
    }

    /** Draws the page fitted and turned by quarter turns; strokes are kept in 1/10000 of the page. */
    inner class PageView(context: Context) : View(context) {
        private val toView = Matrix()
        private val toPage = Matrix()
        private val stroke = ArrayList<Int>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        /**
         * Builds the page-to-view matrix: rotate about the bitmap centre, shift so the turned
         * page's box starts at 0,0, scale to fit, then centre it in the view; toPage is the
         * inverse, used for touches. For example, a 1000×500 bitmap with rotate 1 becomes a
         * 500×1000 box, and in a 1000×1000 view the scale is min(2, 1) = 1 with a shift of 250 to
         * the right.
         */
        private fun layoutPage(b: Bitmap) {
            // Odd quarter turns swap the page's width and height.
            val turned = rotate % 2 != 0
            val pw = (if (turned) b.height else b.width).toFloat()
            val ph = (if (turned) b.width else b.height).toFloat()
            val scale = min(width / pw, height / ph)
            toView.setRotate(rotate * 90f, b.width / 2f, b.height / 2f)
            toView.postTranslate((pw - b.width) / 2, (ph - b.height) / 2)
            toView.postScale(scale, scale)
            toView.postTranslate((width - pw * scale) / 2, (height - ph * scale) / 2)
            toView.invert(toPage)
        }

        override fun onDraw(canvas: Canvas) {
            val b = page ?: return
            layoutPage(b)
            canvas.save()
            canvas.concat(toView)
            canvas.drawBitmap(b, 0f, 0f, null)
            // Received and saved strokes are drawn first and the stroke in progress on top; all
            // are in bitmap pixels because the canvas already applies toView.
            for (d in draws) drawStroke(canvas, b, d.color, d.width, d.points)
            drawStroke(canvas, b, PEN_COLOR, PEN_WIDTH, stroke.toIntArray())
            canvas.restore()
        }

        private fun drawStroke(canvas: Canvas, b: Bitmap, color: Int, width: Int, points: IntArray) {
            val path = Path()
            // Points are x,y pairs, and the size/2 loop skips an odd trailing value; a single
            // point gives a path with only a moveTo.
            for (i in 0 until points.size / 2) {
                // Page units scale to bitmap pixels: x 5000 on a 1280-pixel-wide bitmap is 640.
                val x = points[2 * i] * b.width / 10000f
                val y = points[2 * i + 1] * b.height / 10000f
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = color
            // Width is also relative to the page width: PEN_WIDTH 40 on 1280 pixels gives 5.12
            // bitmap pixels, before the view scale is applied.
            paint.strokeWidth = width * b.width / 10000f
            canvas.drawPath(path, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val b = page
            // With no page or no right to draw, the touch is not consumed and is left to other
            // views.
            if (b == null || !canDraw()) return false
            // The layout is rebuilt here as well, since the view size or the rotation may have
            // changed since the last draw.
            layoutPage(b)
            // A new gesture drops any points left over from a stroke that never received UP or
            // CANCEL.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) stroke.clear()
            val pt = floatArrayOf(event.x, event.y)
            toPage.mapPoints(pt)
            // Touch points go to page units: page x 320 on a 1280-pixel-wide bitmap gives 2500;
            // points outside the page give values outside 0..10000.
            stroke.add((pt[0] * 10000 / b.width).toInt())
            stroke.add((pt[1] * 10000 / b.height).toInt())
            // On UP the stroke is kept locally and sent in the same step; CANCEL drops it without
            // sending.
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                val draw = TFDraw(PEN_COLOR, PEN_WIDTH, stroke.toIntArray())
                stroke.clear()
                draws.add(draw)
                Main.sendMessageSubContentsDrawData(0, 1, contentId, fileId, draw)
            } else if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                stroke.clear()
            }
            invalidate()
            return true
        }
    }

    companion object {
        private val PEN_COLOR = Color.rgb(234, 106, 124)
        private const val PEN_WIDTH = 40
    }
}
