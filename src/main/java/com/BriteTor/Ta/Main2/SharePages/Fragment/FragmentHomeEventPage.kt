package com.BriteTor.Ta.Main2.SharePages.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.BriteTor.Ta.MainSingleton.Main
import com.BriteTor.Ta.R

/** The Home tab: the meeting's name over the video. */
class FragmentHomeEventPage : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.main2_event_pages2_home, container, false)
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<TextView>(R.id.home_page_session_name)?.text = Main.sessionInfo.sessionName
    }
}
