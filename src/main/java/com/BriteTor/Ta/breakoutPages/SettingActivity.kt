/*
 * Shows the meeting settings screen and binds each row to a value in config: the account section
 * with connect or logout, five switch rows, a server URL dialog and the version label. onCreate
 * sets the layout, the system bar margins and the back handling once. initializeUI runs on every
 * onResume and again after logout or a server URL edit, so all rows are rebuilt from config each
 * time. Both the on-screen back button and the system back press leave through goFrontActivity.
 */
package com.BriteTor.Ta.breakoutPages

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import com.BriteTor.Ta.Behaviour.ActivityBehaviour
import com.BriteTor.Ta.Behaviour.BasicTextUiBehaviour
import com.BriteTor.Ta.Camera.CameraFacing
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.Extensions.setViewMarginForSystemBar
import com.BriteTor.Ta.R
import com.BriteTor.Ta.UiComponents.SettingSwitch
import com.BriteTor.Ta.Utils.Constants

class SettingActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        setViewMarginForSystemBar(this, window.decorView.rootView,
            findViewById(R.id.meetingSetting_titleLayout),
            findViewById(R.id.scrollView_container)
        )

        // The callback is enabled from the start, so a system back press does not simply finish
        // this activity; it goes through goFrontActivity like the on-screen back button.
        onBackPressedDispatcher.addCallback(object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goFrontActivity()
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Running the setup here rather than in onCreate lets the screen show config changes made
        // while it was away, such as after coming back from the login screen started below.
        initializeUI()
    }

    private fun initializeUI() {
        // Connect Account
        val connectAccountLayout = findViewById<View>(R.id.connectAccountLayout)
        val accountNameLayout = findViewById<View>(R.id.accountNameLayout)
        val accountIDLayout = findViewById<View>(R.id.accountIDLayout)
        val accountLogoutLayout = findViewById<View>(R.id.accountLogoutLayout)
        if (config.isMemberLoginKeyExist) {
            connectAccountLayout.visibility = View.GONE
            accountNameLayout.visibility = View.VISIBLE
            accountIDLayout.visibility = View.VISIBLE
            accountLogoutLayout.visibility = View.VISIBLE

            findViewById<View>(R.id.accountLogoutDoAction).setOnClickListener {
                // Clearing authorization and then calling initializeUI again redraws the account
                // section from config in place, without leaving this screen.
                config.authorization = null

                initializeUI()
            }

            BasicTextUiBehaviour.setViewString(findViewById(R.id.accountUserNameTextView), Constants.makeString(config.userName))
            BasicTextUiBehaviour.setViewString(findViewById(R.id.accountPermissionDescriptionTextView),
                if (config.enableHost) {
                    R.string.meetingSettingsAccountLicenseDescription
                }
                else {
                    R.string.meetingSettingsAccountJoinLicenseDescription
                }
            )
            BasicTextUiBehaviour.setViewString(findViewById(R.id.accountUserIDTextView), Constants.makeString(config.userID))
            BasicTextUiBehaviour.setViewString(findViewById(R.id.accountCustomerIDTextView), Constants.makeString(config.customerName))
        }
        else {
            connectAccountLayout.visibility = View.VISIBLE
            accountNameLayout.visibility = View.GONE
            accountIDLayout.visibility = View.GONE
            accountLogoutLayout.visibility = View.GONE
            findViewById<View>(R.id.doConnectAccount).setOnClickListener {
                ActivityBehaviour.with(this)
                    .setRequestKey(32529.toShort())
                    .start(LoginMeetingActivity::class.java)
            }
        }

        // Auto Video Start Meeting
        val switchVideoOnUponEntry = SettingSwitch(this,
            R.id.doSwitchVideoOnUponEntry,
            R.id.switchVideoOnUponEntryStart,
            R.id.switchVideoOnUponEntryEnd)
        // The saved value is applied before the listener is attached, so this first assignment is
        // not reported to the listener and is not written back to config.
        switchVideoOnUponEntry.isChecked = config.isAutoCamera
        switchVideoOnUponEntry.setCheckedChangedListener { _, isChecked ->
            config.isAutoCamera = isChecked
        }

        // Auto Mic Start Meeting
        val switchMicOnUponEntry = SettingSwitch(this,
            R.id.doSwitchMicOnUponEntry,
            R.id.switchMicOnUponEntryStart,
            R.id.switchMicOnUponEntryEnd)
        switchMicOnUponEntry.isChecked = config.isAutoMic
        switchMicOnUponEntry.setCheckedChangedListener { _, isChecked ->
            config.isAutoMic = isChecked
        }

        // Front Camera Usable
        val useFrontCameraSwitch = SettingSwitch(this,
            R.id.doUseFrontCamera,
            R.id.doUseFrontCameraStart,
            R.id.doUseFrontCameraEnd)
        useFrontCameraSwitch.isChecked = config.isFrontCamera
        useFrontCameraSwitch.setCheckedChangedListener { _, isChecked ->
            config.isFrontCamera = isChecked
            // Turning the option on also makes the front camera the current facing; turning it off
            // leaves the current facing as it was.
            if (isChecked) {
                // 전면 카메라가 사용이면 전면 카메라를 기본으로 한다
                config.setCameraFacing(CameraFacing.Front.toInt())
            }
        }

        // VR Support
        val vrSwitch = SettingSwitch(this,
            R.id.doSwitchVROnUponEntry,
            R.id.switchVROnUponEntryStart,
            R.id.switchVROnUponEntryEnd)
        // The switch state and the row's visibility come from two different config values:
        // isUseTomsk holds the user's choice, while isEnableTomsk decides whether the row is shown
        // at all.
        vrSwitch.isChecked = config.isUseTomsk
        vrSwitch.setCheckedChangedListener { _, isChecked ->
            config.isUseTomsk = isChecked
        }
        if (config.isEnableTomsk) findViewById<View>(R.id.useVrBackgroundLayout).visibility = View.VISIBLE
        else findViewById<View>(R.id.useVrBackgroundLayout).visibility = View.GONE

        // DualCamera Usable
        val dualCameraSwitch = SettingSwitch(this,
            R.id.doUseDualCamera,
            R.id.doUseDualCameraStart,
            R.id.doUseDualCameraEnd)
        dualCameraSwitch.isChecked = config.isDualCameraUsable
        dualCameraSwitch.setCheckedChangedListener { _, isChecked ->
            config.isDualCameraUsable = isChecked
            // Switching dual camera off falls back to one facing picked by isFrontCamera; for
            // example, isFrontCamera false sets CameraFacing.Back.
            if (!isChecked) {
                // 0: front, 1: rear
                config.setCameraFacing(if (config.isFrontCamera) { CameraFacing.Front.toInt() } else { CameraFacing.Back.toInt() })
            }
        }
        // As with the row above, isDualCameraEnable decides whether the row is shown, while
        // isDualCameraUsable holds the user's choice.
        if (config.isDualCameraEnable) findViewById<View>(R.id.useDualCameraLayout).visibility = View.VISIBLE
        else findViewById<View>(R.id.useDualCameraLayout).visibility = View.GONE

        // Change Server URL
        if ("tommsOnPremiseTomsk".startsWith("tomms")) {
            findViewById<View>(R.id.serverInfoLayout).visibility = View.VISIBLE
            findViewById<View>(R.id.serverInfoDoAction).setOnClickListener {
                // A new dialog view is inflated on every click, with no parent, and its two fields
                // are filled in from the current portal and API URLs.
                View.inflate(this, R.layout.layout_dialog_server_info, null).let {
                    it.findViewById<AppCompatEditText>(R.id.serverInfoEditPortal).let { textView ->
                        textView.setText(config.portalServerUrl)
                    }
                    it.findViewById<AppCompatEditText>(R.id.serverInfoEditAPI).let { textView ->
                        textView.setText(config.apiServerUrl)
                    }
                    AlertDialog.Builder(this)
                        .setTitle(R.string.meetingSettingsOptionsConversationSystemServerTitle)
                        .setView(it)
                        .setPositiveButton(R.string.ids_app_edit) { _, _ ->
                            val portalEditText = it.findViewById<View?>(R.id.serverInfoEditPortal)
                            // Both fields are read when the edit button is pressed, so the text as
                            // the user left it is what reaches setServerUrl, not the values filled
                            // in earlier.
                            val portalUrl = BasicTextUiBehaviour.getViewString(portalEditText, null)
                            val APIEditText = it.findViewById<View?>(R.id.serverInfoEditAPI)
                            val APIUrl = BasicTextUiBehaviour.getViewString(APIEditText, null)

                            config.setServerUrl(portalUrl, APIUrl)
                            // Calling initializeUI after saving rebinds the whole screen; the
                            // default button only calls resetServerUrl and does not call it again.
                            initializeUI()
                        }
                        .setNegativeButton(R.string.ids_app_confirm, null)
                        .setNeutralButton(R.string.ids_app_default) { _, _ ->
                            config.resetServerUrl()
                        }
                        .show()
                }
            }
        }
        else {
            findViewById<View>(R.id.serverInfoLayout).visibility = View.GONE
        }

        // Version Information
        val versionName = Constants.getPackageVersionName(this)
        // The version text is read from the package for this context and written into the version
        // row on every rebuild.
        BasicTextUiBehaviour.setViewString(findViewById(R.id.versionInfoValue), versionName)

        // Back Button
        findViewById<View>(R.id.doBack).setOnClickListener {
            // Leaves the same way as the system back press registered in onCreate.
            goFrontActivity()
        }
    }

    /**
     * Shared by the back button and the system back press so both leave the same way: back to the
     * front screen already open below, which keeps the launcher waiting for its result.
     */
    fun goFrontActivity() {
        // CLEAR_TOP together with SINGLE_TOP makes Android finish the activities above an existing
        // FrontMeetingActivity in the task and hand this intent to that instance instead of
        // creating a new one.
        ActivityBehaviour.with(this)
            .addFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setRequestKey(32513.toShort())
            .start(FrontMeetingActivity::class.java)
    }
}
