package com.BriteTor.Ta.Main2.SharePages.Fragment

import com.BriteTor.Ta.ContentUploadManager
import com.BriteTor.Ta.Threading.UiBehaviour

/** Gives the gallery its buttons back when the upload ends, and closes the photo once it is shared. */
class ShareListener(private val fragment: FragmentGalleryPage) : ContentUploadManager.Listener {
    override fun onUploadFinished(success: Boolean) {
        UiBehaviour.instanceOf {
            fragment.clickable(true)
            if (success) fragment.hidePhotoDetail()
        }.dispatch()
    }
}
