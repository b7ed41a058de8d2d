package com.BriteTor.Ta.UiComponents

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

/** An on/off switch over three views of the screen: the clickable toggle, the part shown when off (start) and when on (end). */
class SettingSwitch(activity: Activity, @IdRes toggleId: Int, @IdRes startId: Int, @IdRes endId: Int) {
    private val start: View = activity.findViewById(startId)
    private val end: View = activity.findViewById(endId)
    private var listener: ((SettingSwitch, Boolean) -> Unit)? = null

    var isChecked = false
        set(value) {
            field = value
            start.visibility = if (value) View.GONE else View.VISIBLE
            end.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        isChecked = false
        activity.findViewById<View>(toggleId).setOnClickListener {
            isChecked = !isChecked
            listener?.invoke(this, isChecked)
        }
    }

    fun setCheckedChangedListener(listener: (SettingSwitch, Boolean) -> Unit) {
        this.listener = listener
    }
}
