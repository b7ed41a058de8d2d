package com.BriteTor.Ta.Main2.SharePages.Fragment

import androidx.fragment.app.Fragment
import com.BriteTor.Ta.R

/** The Home tab: an empty page; the video stays in view beside it. */
class FragmentHomeEventPage : Fragment(R.layout.main2_event_pages2_home)
