package com.BriteTor.Ta.breakoutPages

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.Behaviour.ActivityBehaviour
import com.BriteTor.Ta.R

/** The front screen: the logo (shared element "imageView_logo" from the launcher) and the way to the settings. */
class FrontMeetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_front_meeting)
        findViewById<View>(R.id.front_doSetting).setOnClickListener {
            ActivityBehaviour.with(this).start(SettingActivity::class.java)
        }
    }
}
