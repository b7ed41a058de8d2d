package com.BriteTor.Ta.breakoutPages

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.BriteTor.Ta.R

/** The meeting list screen, where a meeting started from the list returns to. */
class ListMeetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_meeting)
    }
}
