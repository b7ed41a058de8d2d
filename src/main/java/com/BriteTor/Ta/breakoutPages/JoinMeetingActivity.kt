/*
 * Shows the session id from the intent and fills the name from the "extra_userName" extra or the
 * saved config name. On Join it builds a TalkBehaviour.Enter from the id, the "extra_userID" extra
 * and the typed name. It enters at once when PermissionBehaviour.checkPermissions returns true.
 * Otherwise the built entry is kept for onRequestPermissionsResult, which enters only when camera
 * and audio are both granted and else shows a dialog naming what was denied.
 */
package com.BriteTor.Ta.breakoutPages

import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.Behaviour.ActivityBehaviour
import com.BriteTor.Ta.Behaviour.PermissionBehaviour
import com.BriteTor.Ta.Behaviour.TalkBehaviour
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.R

/** The join screen: the session id handed in as "extra_sessionID", a name, and Join, which enters as a through link does. */
class JoinMeetingActivity : AppCompatActivity() {
    /**
     * Rebuilt on each Join click and kept so that the permission callback can enter with the
     * latest name.
     */
    private var enterBehaviour: TalkBehaviour.Enter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_meeting)
        val sessionID = intent.getStringExtra("extra_sessionID")
        findViewById<TextView>(R.id.join_sessionID).text = sessionID
        val userName = findViewById<EditText>(R.id.join_userName)
        userName.setText(ActivityBehaviour.getStringExtra(intent, "extra_userName", config.userName))
        findViewById<View>(R.id.join_doJoin).setOnClickListener {
            val alias = userName.text.toString()
            // An empty name makes the click do nothing.
            if (alias.isEmpty()) return@setOnClickListener
            enterBehaviour = TalkBehaviour.createEnterBehaviour(this)
                .setSessionID(sessionID)
                .setEmail(intent.getStringExtra("extra_userID"))
                .setAlias(alias)
                .setFailedBehaviour(null)
            if (PermissionBehaviour.checkPermissions(this)) enterBehaviour?.enterScheme()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answered as LauncherActivity answers it: a dialog for what was denied, else enter.
        PermissionBehaviour.onRequestPermissionsResult(this, requestCode, permissions, grantResults, object : PermissionBehaviour.OnRequestPermissionsResultListener() {
            override fun onMediaGranted(cameraAccess: Int, audioAccess: Int) {
                val message = when {
                    // When both are denied, both messages are joined with a space. The dialog's
                    // button does nothing further, so the screen stays put and Join can be pressed
                    // again.
                    cameraAccess != PERMISSION_GRANTED && audioAccess != PERMISSION_GRANTED -> getString(R.string.ids_app_0209) + " " + getString(R.string.ids_app_0210)
                    cameraAccess != PERMISSION_GRANTED -> getString(R.string.ids_app_0207)
                    audioAccess != PERMISSION_GRANTED -> getString(R.string.ids_app_0208)
                    else -> { enterBehaviour?.enterScheme(); return }
                }
                AlertDialog.Builder(this@JoinMeetingActivity).setMessage(message).setCancelable(false).setPositiveButton(R.string.ids_app_ok, null).show()
            }
        })
    }
}
