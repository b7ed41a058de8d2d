package com.BriteTor.Ta.UiComponents

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/** Image button of the toolbars and the menu (an ImageView, so Glide can load into it). */
class RippleImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.imageButtonStyle) :
    AppCompatImageButton(context, attrs, defStyleAttr)
