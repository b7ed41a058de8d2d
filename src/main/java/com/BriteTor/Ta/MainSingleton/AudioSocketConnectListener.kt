package com.BriteTor.Ta.MainSingleton

import com.BriteTor.Ta.Extensions.nameTag
import com.BriteTor.Ta.Models.AudioSocketType
import com.BriteTor.Ta.Utils.Logout
import com.BriteTor.Ta.socket.TSocket

/**
 * Joins the audio socket (socket 2) to Main: once connected it registers with the DTS and routes audio
 * through it (a UDP socket also starts its live check); on failure or loss audio goes back to the DTS,
 * and a failed UDP socket asks the DTS for a TCP one.
 */
class AudioSocketConnectListener(private val userCode: Long, private val socketKey: Long, private val isTCP: Boolean) :
    TSocket.ConnectionListener {

    override fun onConnectSuccess(socketID: Int) {
        Main.sendInitDTSSubAddAudioSocket(userCode, socketKey)
        if (isTCP) {
            Main.setUsingAudioSocketType(AudioSocketType.Tcp)
        } else {
            Main.setUsingAudioSocketType(AudioSocketType.Udp)
            Main.doUDPAudioLiveCheck()
        }
    }

    override fun onConnectFail(socketID: Int) = fallBack()

    override fun onConnectClosed(socketID: Int) = fallBack()

    private fun fallBack() {
        Logout.i(nameTag, "audio socket lost, isTCP = $isTCP")
        Main.disconnectSocket(Main.AUDIO_SOCKET_ID)
        Main.setUsingAudioSocketType(AudioSocketType.None)
        if (!isTCP) {
            Main.sendUserSubRequestAudioDataSocketChange()
        }
    }
}
