package com.BriteTor.Ta

import android.app.Application

/** The application: loads the settings and tracks whether the meeting screen is in the background. */
class TApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        TConfig.init(this)
    }

    companion object {
        @Volatile
        private var mainInBackground = false

        fun isMainInBackground(): Boolean = mainInBackground

        fun setMainInBackground(b: Boolean) {
            mainInBackground = b
        }
    }
}
