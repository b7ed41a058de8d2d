package com.BriteTor.Ta.breakoutPages

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.Extensions.config
import com.BriteTor.Ta.R

/** Sign-in stand-in (no sign-in service is rebuilt): stores the entered account, with its user ID as the token. */
class LoginMeetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_meeting)
        findViewById<View>(R.id.login_doLogin).setOnClickListener {
            val userID = findViewById<EditText>(R.id.login_userID).text.toString()
            if (userID.isEmpty()) return@setOnClickListener
            config.userID = userID
            config.userName = findViewById<EditText>(R.id.login_userName).text.toString()
            config.authorization = userID
            finish()
        }
    }
}
