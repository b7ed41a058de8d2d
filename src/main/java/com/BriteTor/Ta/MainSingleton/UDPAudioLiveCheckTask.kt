package com.BriteTor.Ta.MainSingleton

import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Models.AudioSocketType
import com.BriteTor.Ta.Utils.Logout
import java.util.TimerTask

/**
 * The UDP audio socket's live check, run once a second: sends cmd 52 (the server echoes it). An answer
 * restarts the count; after 3 unanswered checks the UDP socket is dropped, audio goes back to the DTS
 * and a TCP audio socket is requested.
 */
class UDPAudioLiveCheckTask : TimerTask() {
    override fun run() {
        if (Main.mUDPAudioLiveCheckRecvCount > 0) {
            Main.mUDPAudioLiveCheckRecvCount = 0
            Main.mUDPAudioLiveCheckSendCount = 0
        } else if (Main.mUDPAudioLiveCheckSendCount >= 3) {
            Logout.i(nameTag, "UDP audio socket is not answering")
            Main.disconnectSocket(Main.AUDIO_SOCKET_ID)
            Main.setUsingAudioSocketType(AudioSocketType.None)
            Main.sendUserSubRequestAudioDataSocketChange()
            return
        }
        Main.mUDPAudioLiveCheckSendCount++
        Main.sendUDPConnect()
    }
}
