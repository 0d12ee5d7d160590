package com.example.uwisviewer.net

import com.example.uwisviewer.wire.PacketRouter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

internal suspend fun UwisForegroundService.sendAuthRequestToBuoy(
    password: String,
    targetIp: String,
    levelReq: Int
) {
    var txSock: DatagramSocket? = null

    try {
        // 1) Latin-1 bytes, UTF-8 as fallback
        val pwAscii: ByteArray = try {
            password.toByteArray(Charsets.ISO_8859_1)
        } catch (_: Exception) {
            password.toByteArray(Charsets.UTF_8)
        }

        // 2) level(1) + password(16), zero-padded
        val payload = ByteArray(17)
        // Only the low 8 bits of levelReq are sent; for example, 257 goes out as 1.
        payload[0] = (levelReq and 0xFF).toByte() // Level byte
        // Passwords longer than 16 bytes are cut to 16, and shorter ones leave zero bytes after
        // them.
        System.arraycopy(pwAscii, 0, payload, 1, minOf(16, pwAscii.size))

        // 3) Build wire packet (type 0xE0, ack=1)
        val packet = buildPacket(0xE0, ACK_REQ, payload)

        // Ephemeral socket, bound through the router's binder if one is set
        txSock = DatagramSocket().apply {
            reuseAddress = true
            PacketRouter.socketBinder?.invoke(this)
        }

        // Send once, no retries
        txSock.send(DatagramPacket(packet, packet.size, InetSocketAddress(InetAddress.getByName(targetIp), UwisForegroundService.BUOY_PORT)))
        sendStatus("AuthRequest sent")

    } catch (e: Exception) {
        sendStatus("AuthRequest failed")
    } finally {
        try { txSock?.close() } catch (_: Throwable) {}
    }
}
