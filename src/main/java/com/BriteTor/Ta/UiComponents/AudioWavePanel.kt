/*
 * Builds a horizontal bar in code and adds it to the activity's main_audio_panel_container: a
 * status label, a label for the loudest speaker and a row of three tool labels. Tapping the status
 * label flips popup and shows or hides the tool row through initializeAvToolsStatus. Level reports
 * from the audio controller arrive through the listener set in init and are posted to the main
 * looper before the loudest label changes. Callers attach the tool actions with the set...Listener
 * methods and show the meeting state with setMeetingStatus.
 */
package com.BriteTor.Ta.UiComponents

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.BriteTor.Ta.MainSingleton.AudioControllerManager
import com.BriteTor.Ta.MainSingleton.UserManager
import com.BriteTor.Ta.R
import com.BriteTor.Ta.Threading.UiBehaviour
import com.BriteTor.Ta.Utils.Constants

/**
 * The audio-only panel: a meeting status line (tap it to open or close the tools), the loudest speaker of
 * the server's volume reports, and the tools (mic, speaker, meeting on/off), built in code into the
 * activity's main_audio_panel_container.
 */
class AudioWavePanel(private val activity: FragmentActivity) {
    enum class AvToolsStyle { Rounded, Flat }

    private val root = LinearLayout(activity)
    private val status = label(R.string.media_panel_meeting_off)
    private val loudest = label(R.string.media_panel_loudest_none)
    private val tools = LinearLayout(activity)
    private val mic = label(R.string.media_panel_mic)
    private val speaker = label(R.string.media_panel_speaker)
    private val mpsSend = label(R.string.media_panel_meeting_on)
    private var style = AvToolsStyle.Flat
    private var popup = false

    init {
        // Weights 1, 1 and 3 give the tool row three fifths of the bar; its three labels split
        // that row equally, so each tool takes one fifth of the full width.
        listOf(mic, speaker, mpsSend).forEach { tools.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)) }
        root.addView(status, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(loudest, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(tools, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f))
        status.setOnClickListener {
            popup = !popup
            initializeAvToolsStatus(popup)
        }
        activity.findViewById<FrameLayout>(R.id.main_audio_panel_container)
            .addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        refreshLayout()
        // The text change is posted to the main looper through UiBehaviour, so the view is touched
        // on the UI thread; the user code is looked up as a Long in UserManager.
        AudioControllerManager.getInstance().setAudioListener { userCode, level ->
            UiBehaviour.instanceOf {
                loudest.text = activity.getString(R.string.media_panel_loudest, UserManager.getInstance().getUserName(userCode.toLong()), level)
            }.dispatch()
        }
    }

    private fun label(text: Int) = TextView(activity).apply {
        setText(text)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }

    fun setMicListener(listener: () -> Unit) {
        mic.setOnClickListener { listener() }
    }

    fun setSpeakerListener(listener: () -> Unit) {
        speaker.setOnClickListener { listener() }
    }

    fun setMpsSendListener(listener: () -> Unit) {
        mpsSend.setOnClickListener { listener() }
    }

    fun initializeAvToolsStatus(show: Boolean) {
        tools.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun isAvToolsPopup(): Boolean = popup

    /**
     * Only stores the style; the corners change the next time refreshLayout runs.
     */
    fun setAvToolsStyle(style: AvToolsStyle) {
        this.style = style
    }

    /**
     * The status shows the current state and the send button offers the opposite one: with on
     * true, the status reads meeting on and the button reads meeting off.
     */
    fun setMeetingStatus(on: Boolean) {
        status.setText(if (on) R.string.media_panel_meeting_on else R.string.media_panel_meeting_off)
        mpsSend.setText(if (on) R.string.media_panel_meeting_off else R.string.media_panel_meeting_on)
    }

    fun refreshLayout() {
        root.background = GradientDrawable().apply {
            setColor(Color.rgb(38, 50, 56))
            // Rounded gives a 16 dip radius converted to pixels, e.g. 32 px at density 2; Flat
            // gives square corners.
            cornerRadius = if (style == AvToolsStyle.Rounded) Constants.convertDipToPx(activity, 16f) else 0f
        }
    }
}
