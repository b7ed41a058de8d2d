package com.BriteTor.Ta.breakoutPages

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.R

/** The front screen: the logo (shared element "imageView_logo" from the launcher). */
class FrontMeetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_front_meeting)
    }
}
