package com.BriteTor.Ta.Main2.SharePages

import com.BriteTor.Ta.TFDraw

/** Tells the meeting screen (its one registered listener) what happens to the open content. */
class ContentsNavigator {
    interface Listener {
        fun onContentInserted(contentId: Long, viewerFileId: Long)
        fun onClosed()
        fun onAuthorityUpdated()
        fun onAnnotationSaveRequested()
        fun onAnnotationUpdated(draw: TFDraw?)
        fun onAnnotationCleared()
    }

    internal var listener: Listener? = null
        private set

    fun registerListener(listener: Listener) {
        this.listener = listener
    }
}
