/*
 * Reserves headerHeight of space above each row for which callback.isSection is true, and paints
 * the header bars over the list in onDrawOver. The text size and the baseline are fractions of
 * headerHeight.
 */
package com.BriteTor.Ta.UiComponents

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/** Section headers drawn above the first row of each section; with sticky the current one stays at the top. */
class RecyclerSectionItemDecoration(private val headerHeight: Int, private val sticky: Boolean, private val callback: SectionCallback) :
    RecyclerView.ItemDecoration() {

    interface SectionCallback {
        fun isSection(position: Int): Boolean
        fun getSectionHeader(position: Int): CharSequence
    }

    private val background = Paint().apply { color = Color.rgb(0x45, 0x45, 0x45) }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = headerHeight * 0.55f
    }

    /**
     * A row not yet bound to an adapter position gets no offset.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && callback.isSection(position)) outRect.top = headerHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        var previous: String? = null
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val title = callback.getSectionHeader(position).toString()
            val section = callback.isSection(position)
            // Non-sticky draws a header only above rows that start a section. Sticky also draws
            // one for the first visible row of any section, and skips rows whose title matches the
            // last header drawn.
            if (if (sticky) title == previous && !section else !section) continue
            // Sticky: the section of the first visible row keeps its header at the top.
            val top = if (sticky && previous == null) max(0, child.top - headerHeight) else child.top - headerHeight
            c.drawRect(parent.left.toFloat(), top.toFloat(), parent.right.toFloat(), (top + headerHeight).toFloat(), background)
            // With headerHeight 40, the text is 22 px tall, starts 16 px from the left and has its
            // baseline 28.8 px below the bar's top.
            c.drawText(title, headerHeight * 0.4f, top + headerHeight * 0.72f, text)
            previous = title
        }
    }
}
