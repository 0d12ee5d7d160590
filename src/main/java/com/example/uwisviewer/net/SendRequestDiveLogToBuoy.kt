/*
 * Sends one RequestDiveLog packet (type 0x81, acknowledgement requested) asking the buoy for log
 * entries in a time range, then reports success or failure as a status line. Both times are
 * shifted onto the wire's time base, except the open-ended sentinels. They are packed big-endian
 * with the maximum packet size and sent from a short-lived socket, bound the same way as the
 * service's other sends.
 */
package com.example.uwisviewer.net

import android.util.Log
import com.example.uwisviewer.util.TimeFix
import com.example.uwisviewer.wire.PacketRouter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal suspend fun UwisForegroundService.sendRequestDiveLogToBuoy(
    startUtcSec: Long,
    endUtcSec: Long,
    maxPacketSize: Int,
    targetIp: String
) {
    var txSock: DatagramSocket? = null
    try {
        // Add an 18 s offset, except for the sentinels 0 (start) and UINT32_MAX (end)
        val startWire = if (startUtcSec != 0L) startUtcSec + TimeFix.GPS_MINUS_UTC_SECONDS else 0L
        val endWire   = if (endUtcSec != UINT32_MAX) endUtcSec + TimeFix.GPS_MINUS_UTC_SECONDS else UINT32_MAX

        // The payload is 10 bytes: start(4), end(4), max packet size(2). Only the low 16 bits of
        // the size survive, so 70000 goes out as 4464.
        val payload = ByteBuffer.allocate(10)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt((startWire and UINT32_MAX).toInt())
            .putInt((endWire and UINT32_MAX).toInt())
            .putShort((maxPacketSize and 0xFFFF).toShort())
            .array()

        val pkt = buildPacket(0x81, ACK_REQ, payload)

        txSock = DatagramSocket().apply {
            reuseAddress = true
            PacketRouter.socketBinder?.invoke(this)
        }

        val target = InetSocketAddress(InetAddress.getByName(targetIp), UwisForegroundService.BUOY_PORT)
        txSock.send(DatagramPacket(pkt, pkt.size, target))

        Log.i("UWIS", "TX RequestDiveLog(0x81) -> ${target.address.hostAddress}:${target.port} " +
                "(start=$startUtcSec, end=${if (endUtcSec == UINT32_MAX) "LATEST" else endUtcSec}, maxPkt=$maxPacketSize, len=${pkt.size})")
        sendStatus("RequestDiveLog sent")
    } catch (t: Throwable) {
        Log.e("UWIS", "RequestDiveLog send failed", t)
        // Callers learn of a failure only through this status prefix, which requestDeviceLog
        // checks.
        sendStatus("RequestDiveLog failed: ${t.message}")
    } finally {
        try { txSock?.close() } catch (_: Throwable) {}
    }
}
