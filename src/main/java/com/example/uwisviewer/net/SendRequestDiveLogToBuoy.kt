package com.example.uwisviewer.net

import android.util.Log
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
        val startWire = if (startUtcSec != 0L) startUtcSec + 18 else 0L
        val endWire   = if (endUtcSec != 0xFFFF_FFFFL) endUtcSec + 18 else 0xFFFF_FFFFL

        val payload = ByteBuffer.allocate(9+1)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt((startWire and 0xFFFF_FFFFL).toInt())
            .putInt((endWire and 0xFFFF_FFFFL).toInt())
            .putShort((maxPacketSize and 0xFFFF).toShort())
            .array()

        val ackFlag = 0x01
        val pkt = buildPackettest2(0x81, ackFlag, payload)

        txSock = DatagramSocket().apply {
            reuseAddress = true
            PacketRouter.socketBinder?.invoke(this)
        }

        val target = InetSocketAddress(InetAddress.getByName(targetIp), 50000)
        txSock.send(DatagramPacket(pkt, pkt.size, target))

        Log.i("UWIS", "TX RequestDiveLog(0x81) -> ${target.address.hostAddress}:${target.port} " +
                "(start=$startUtcSec, end=${if (endUtcSec == 0xFFFF_FFFFL) "LATEST" else endUtcSec}, maxPkt=$maxPacketSize, len=${pkt.size})")
        sendStatus("RequestDiveLog sent")
    } catch (t: Throwable) {
        Log.e("UWIS", "RequestDiveLog send failed", t)
        sendStatus("RequestDiveLog failed: ${t.message}")
    } finally {
        try { txSock?.close() } catch (_: Throwable) {}
    }
}
