package com.example.uwisviewer.wire

import java.net.DatagramSocket

object PacketRouter {

    data class AlarmSetup(
        val alarmId: Int,
        val alias: String?,
        val description: String?,
        val priority: Int?,
        val requiresAck: Boolean
    )

    data class AlarmSentMsg(val alarmId: Int, val senderDiverId: Int, val recipientMask: ByteArray)

    interface Listener {
        fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {}
        fun onAlarmSetup(info: AlarmSetup) {}
        fun onAlarmSent(msg: AlarmSentMsg) {}
    }

    /** Binds send sockets to the buoy's Wi-Fi network when one is bound. */
    @Volatile
    var socketBinder: ((DatagramSocket) -> Unit)? = null

    fun addListener(l: Listener) {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    fun removeListener(l: Listener) {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }
}
