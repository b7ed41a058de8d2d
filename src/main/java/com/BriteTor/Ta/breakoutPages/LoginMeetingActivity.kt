/*
 * Takes a user id and name and posts the id to /login on a WorkBehaviour, keeping the network call
 * off the UI thread. From the answer it stores id, name and the returned authorization in config,
 * then closes the screen through UiBehaviour.
 */
package com.BriteTor.Ta.breakoutPages

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.Behaviour.UserBehaviour
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.R
import com.BriteTor.Ta.Threading.UiBehaviour
import com.BriteTor.Ta.Threading.WorkBehaviour
import com.BriteTor.Ta.Utils.Logout
import org.json.JSONObject

/** Sign-in stand-in (no sign-in service is rebuilt): stores the entered account with a token the API's POST /login issues for it. */
class LoginMeetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_meeting)
        findViewById<View>(R.id.login_doLogin).setOnClickListener {
            val userID = findViewById<EditText>(R.id.login_userID).text.toString()
            // An empty id makes the click do nothing; an empty name is accepted.
            if (userID.isEmpty()) return@setOnClickListener
            val userName = findViewById<EditText>(R.id.login_userName).text.toString()
            object : WorkBehaviour() {
                override fun run() {
                    try {
                        val answer = UserBehaviour.request("POST", "/login", JSONObject().put("userID", userID), null)
                        // Config is written only after the request returns. id and name are stored
                        // before getString, so an answer without "authorization" leaves them
                        // stored and the token unchanged.
                        config.userID = userID
                        config.userName = userName
                        config.authorization = answer.getString("authorization")
                        UiBehaviour.instanceOf { finish() }.dispatch()
                    } catch (e: Exception) {
                        // On any failure the error is logged and the screen stays open for another
                        // try.
                        Logout.e("LoginMeetingActivity", "login failed", e)
                    }
                }
            }.execute()
        }
    }
}
