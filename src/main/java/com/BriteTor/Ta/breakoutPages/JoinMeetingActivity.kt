package com.BriteTor.Ta.breakoutPages

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.R

/** The join screen: shows the session id handed in as "extra_sessionID". */
class JoinMeetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_meeting)
        findViewById<TextView>(R.id.join_sessionID).text = intent.getStringExtra("extra_sessionID")
    }
}
