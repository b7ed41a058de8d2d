/*
 * Wires the menu's views once, at construction, and then waits for the activity to call its on and
 * change methods. Those methods read sessionInfo again to refresh icons, enabled states and lists.
 * Toggles send the opposite of the value now in sessionInfo, and their icons are redrawn only when
 * the matching change method reads the session again. Controls that change the meeting for
 * everyone are enabled only while sessionInfo.enableShareControl(0) holds. Share-list work goes to
 * MainShareList, and the background panel is a MainSelectBackground supplied later through
 * setSelectBackground.
 */
package com.BriteTor.Ta.Main2.SharePages

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.BriteTor.Ta.ContentInfo
import com.BriteTor.Ta.Extensions.main
import com.BriteTor.Ta.Extensions.sessionInfo
import com.BriteTor.Ta.MainChatItem
import com.BriteTor.Ta.MainSingleton.UserManager
import com.BriteTor.Ta.R
import com.BriteTor.Ta.ServerRecordingItem
import com.BriteTor.Ta.TUser
import com.BriteTor.Ta.UiComponents.RippleButton
import com.BriteTor.Ta.UiComponents.RippleImageButton

/**
 * The meeting menu (layout `main_menu`, included in the activity): participants, chat, the share
 * list, the moderator's controls (mute-all, allow-share, video counts, VAS), exam, recording and
 * the background selection. Each control sends through Main's matching sender.
 */
class MainMenu(private val activity: FragmentActivity) {
    private val root: View = activity.findViewById(R.id.main_menu)
    private val userAdapter = ArrayAdapter<String>(activity, R.layout.menu_list_item)
    private val chatAdapter = ArrayAdapter<String>(activity, R.layout.menu_list_item)
    private val recordAdapter = ArrayAdapter<String>(activity, R.layout.menu_list_item)
    private val chatInput: EditText = root.findViewById(R.id.main_menu_chat_input)
    private val chatSend: RippleButton = root.findViewById(R.id.main_menu_chat_send)
    private val btnMuteAll: RippleImageButton = root.findViewById(R.id.main_menu_mute_all)
    private val btnShare: RippleImageButton = root.findViewById(R.id.main_menu_share)
    private val btnExam: RippleButton = root.findViewById(R.id.main_menu_exam)
    private val btnBackground: RippleButton = root.findViewById(R.id.main_menu_background)
    private val switchVas: CompoundButton = root.findViewById(R.id.main_menu_vas)
    private val shareList = MainShareList(activity, root.findViewById(R.id.main_menu_share_panel), 0)
    /**
     * Maps each tab id to its panel id; showPanel shows the mapped panel and hides the other four.
     */
    private val panels = mapOf(
        R.id.main_menu_tab_users to R.id.main_menu_user_list,
        R.id.main_menu_tab_chat to R.id.main_menu_chat_panel,
        R.id.main_menu_tab_share to R.id.main_menu_share_panel,
        R.id.main_menu_tab_record to R.id.main_menu_record_panel,
        R.id.main_menu_tab_settings to R.id.main_menu_settings_panel
    )
    /**
     * Each spinner sends both counts with the current quality and replaces only its own; choosing
     * 3 on this one sends (3, maxVideoNumberVideo, videoQuality).
     */
    private val countDoc = CountSpinner(R.id.main_menu_video_count_doc, { sessionInfo.maxVideoNumberDoc }) {
        main.sendMediaControlSubSetMaxMVASVideoCount(it, sessionInfo.maxVideoNumberVideo, sessionInfo.videoQuality)
    }
    private val countVideo = CountSpinner(R.id.main_menu_video_count_video, { sessionInfo.maxVideoNumberVideo }) {
        main.sendMediaControlSubSetMaxMVASVideoCount(sessionInfo.maxVideoNumberDoc, it, sessionInfo.videoQuality)
    }
    /**
     * Null until setSelectBackground runs, so the background handlers, onRotateTomskPreview and
     * onContentsViewSetting do nothing before then.
     */
    private var selectBackground: TOMMSManager.MainSelectBackground? = null

    init {
        root.findViewById<ListView>(R.id.main_menu_user_list).adapter = userAdapter
        root.findViewById<ListView>(R.id.main_menu_chat_list).adapter = chatAdapter
        root.findViewById<ListView>(R.id.main_menu_record_list).adapter = recordAdapter
        root.findViewById<View>(R.id.main_menu_close).setOnClickListener { close() }
        for ((tab, panel) in panels) root.findViewById<View>(tab).setOnClickListener { showPanel(panel) }
        // The user list is the first panel shown.
        showPanel(R.id.main_menu_user_list)

        chatSend.setOnClickListener { sendChat() }
        // Sends the toggled value; the icon changes only in changeMicMuteAllButton, which reads
        // sessionInfo.
        btnMuteAll.setOnClickListener { main.sendControlSubSetMicMuteAll(!sessionInfo.micMuteAll) }
        btnShare.setOnClickListener { main.sendControlSubAllowShare(!sessionInfo.allowShareAll) }
        btnExam.setOnClickListener { main.postMessage(94) }
        btnBackground.setOnClickListener {
            // The menu closes before the background panel is shown.
            close()
            selectBackground?.show()
        }
        // The recording and picture commands carry the session name.
        root.findViewById<View>(R.id.main_menu_record_start).setOnClickListener { main.sendControlSubStartRecording(sessionInfo.sessionName) }
        root.findViewById<View>(R.id.main_menu_record_stop).setOnClickListener { main.sendControlSubStopRecording() }
        root.findViewById<View>(R.id.main_menu_take_picture).setOnClickListener { main.sendControlSubTakePicture(sessionInfo.sessionName) }
        root.findViewById<View>(R.id.main_menu_share_whiteboard).setOnClickListener { main.postMessage(6103) }
        root.findViewById<View>(R.id.main_menu_share_close).setOnClickListener { main.postMessage(6104) }
        switchVas.setOnCheckedChangeListener { _, checked ->
            // Only a change made by the user is sent; refreshing from the session sets the same value.
            if (checked != sessionInfo.enableMVASPosChange) main.sendControlSubSetMVASPosChange(checked)
        }
        // Sets the initial state from the session.
        changeExamButton()
        onUpdateVideoLayoutSetting()
        onUpdateVasFunction()
    }

    fun open(elevation: Float) {
        // Each open also rebuilds the user list and the exam button, since either may have changed
        // while the menu was hidden.
        root.elevation = elevation
        loadUserList()
        changeExamButton()
        root.visibility = View.VISIBLE
    }

    private fun close() {
        root.visibility = View.GONE
    }

    /** True when the menu was open and is now closed. */
    fun onBackPressed(): Boolean {
        // Returns false while the menu is hidden, so the caller handles Back itself.
        if (root.visibility != View.VISIBLE) return false
        close()
        return true
    }

    private fun showPanel(panel: Int) {
        for (id in panels.values) root.findViewById<View>(id).visibility = if (id == panel) View.VISIBLE else View.GONE
    }

    /** The app's own user first, then the others, each with its role, camera and draw states. */
    fun loadUserList() {
        userAdapter.clear()
        sessionInfo.myInfo?.let { userAdapter.add(userRow(it, activity.getString(R.string.menuUserMe, it.displayName()))) }
        val users = UserManager.getInstance().mUserMap
        // Iterates while holding the map's lock, so other code that synchronizes on the map cannot
        // change it during the loop.
        synchronized(users) {
            for (user in users.values) userAdapter.add(userRow(user, user.displayName()))
        }
    }

    /**
     * Starts from the name and wraps one state at a time with menuUserState, in the order
     * moderator, presenter, camera, draw; a moderator with a camera gets format(format(name,
     * moderator), camera).
     */
    private fun userRow(user: TUser, name: String): String = listOfNotNull(
        R.string.menuUserModerator.takeIf { sessionInfo.isModerator(user.code()) },
        R.string.menuUserPresenter.takeIf { sessionInfo.isPresenter(user.code()) },
        R.string.menuUserCamera.takeIf { user.onAir() },
        R.string.menuUserDraw.takeIf { user.enableDraw() }
    ).fold(name) { row, state -> activity.getString(R.string.menuUserState, row, activity.getString(state)) }

    fun appendChatItem(mci: MainChatItem) {
        // A null one-on-one prefix is left out.
        chatAdapter.add((mci.mszOneOnOne ?: "") + mci.mszName + ": " + mci.mszChat)
    }

    fun appendBreakoutChatItem(mci: MainChatItem) {
        chatAdapter.add(activity.getString(R.string.menuBreakoutChatLine, mci.mszName, mci.mszChat))
    }

    fun setChattingEnabled(enable: Boolean) {
        chatInput.isEnabled = enable
        chatSend.isEnabled = enable
    }

    /** Sends the typed line to everybody (receiver 0) and shows it in the list. */
    private fun sendChat() {
        val text = chatInput.text.toString().trim()
        // Blank or whitespace-only input sends nothing.
        if (text.isEmpty()) return
        main.sendMessageSubUserChat(text, 0)
        chatInput.setText("")
        appendChatItem(MainChatItem().apply {
            mszName = sessionInfo.myName()
            mszUserCode = sessionInfo.myCode()
            mszChat = text
        })
    }

    fun onAddContentToShareList(c: ContentInfo) {
        shareList.addContent(c)
    }

    fun onRefreshShareList() {
        shareList.refreshDocList()
    }

    fun onRemoveContent(c: ContentInfo) {
        shareList.removeContent(c)
    }

    fun onRemoveAllContents() {
        shareList.removeAllContent()
    }

    fun onCloseBreakout() {
        shareList.closeBreakout()
    }

    fun changeMicMuteAllButton() {
        btnMuteAll.setImageResource(if (sessionInfo.micMuteAll) R.drawable.svg_menu_mute_all_on else R.drawable.svg_menu_mute_all_off)
        // Only a user with share control can press it; other users see the state with the button
        // disabled.
        btnMuteAll.isEnabled = sessionInfo.enableShareControl(0)
    }

    fun changeShareButtonImage() {
        btnShare.setImageResource(if (sessionInfo.allowShareAll) R.drawable.svg_menu_share_on else R.drawable.svg_menu_share_off)
        btnShare.isEnabled = sessionInfo.enableShareControl(0)
    }

    /** Shown while the meeting has an exam URL; usable once the exam has started. */
    fun changeExamButton() {
        // Hidden when the exam URL is null or empty.
        btnExam.visibility = if (main.launcherParam.examURL().isNullOrEmpty()) View.GONE else View.VISIBLE
        btnExam.isEnabled = sessionInfo.examStart
    }

    fun setupRecordingMenu(obj: Any) {
        // Anything other than a ServerRecordingItem is ignored.
        val item = obj as? ServerRecordingItem ?: return
        recordAdapter.add(activity.getString(R.string.menuRecordingResult, item.file.toInt(), item.path))
    }

    fun onUpdateVideoLayoutSetting() {
        val enable = sessionInfo.enableShareControl(0)
        countDoc.refresh(enable)
        countVideo.refresh(enable)
    }

    fun onUpdateVasFunction() {
        switchVas.isChecked = sessionInfo.enableMVASPosChange
        switchVas.isEnabled = sessionInfo.enableShareControl(0)
    }

    fun onRotateTomskPreview() {
        selectBackground?.setRotate()
    }

    fun onContentsViewSetting(orientation: Int) {
        selectBackground?.newConfiguration(orientation)
    }

    fun setSelectBackground(sb: TOMMSManager.MainSelectBackground) {
        selectBackground = sb
        btnBackground.visibility = View.VISIBLE
    }

    /** A 0..9 count picker; only a selection that differs from the one last shown is sent. */
    private inner class CountSpinner(id: Int, private val current: () -> Int, private val send: (Int) -> Unit) :
        AdapterView.OnItemSelectedListener {
        private val spinner: Spinner = root.findViewById(id)
        /**
         * -1 matches no position until refresh sets it.
         */
        private var shown = -1

        init {
            spinner.adapter = ArrayAdapter(activity, R.layout.menu_list_item, (0..9).toList())
            spinner.onItemSelectedListener = this
        }

        fun refresh(enable: Boolean) {
            // Out-of-range values are clamped, so 12 shows 9. If the spinner reports this position
            // back, onItemSelected finds it equal to shown and sends nothing.
            shown = current().coerceIn(0, 9)
            spinner.setSelection(shown)
            spinner.isEnabled = enable
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (position == shown) return
            // shown is updated before sending, so the same position reported again is not sent
            // twice.
            shown = position
            send(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
