package com.example.uwisviewer.net

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

private const val UINT32_MAX: Long = 0xFFFF_FFFFL

// Device types
private const val DEVICE_TYPE_PC: Int = 0x4

// Flags
private const val ACK_REQ: Int = 0x1

@Volatile
private var setupAckWaitStartedAtMs: Long = 0L

private val nonceRandom = SecureRandom()

/* ============================== Unix time ============================== */

private fun nowUnix(): Int = (System.currentTimeMillis() / 1000L).toInt()

/** sum32 over bytes[4..end), unsigned sum → truncate to 32-bit */
private fun sum32SkipFirst4(bytes: ByteArray): Int {
    var acc = 0L
    for (i in 4 until bytes.size) {
        acc = (acc + (bytes[i].toInt() and 0xFF)) and 0xFFFF_FFFFL
    }
    return acc.toInt()
}

/** Header: checksum(4) + unix time(4) + nonce(4) + length(2) + flags(1) + type(1), then payload */
internal fun buildPackettest1(
    type: Int,
    flags: Int = 0,
    payload: ByteArray = ByteArray(0),
    nonce: Int = nonceRandom.nextInt(Int.MAX_VALUE)
): ByteArray {
    val buffer = ByteBuffer.allocate(payload.size + 16).order(ByteOrder.BIG_ENDIAN)
    buffer.putInt(0) // checksum, filled in below
    buffer.putInt(nowUnix())
    buffer.putInt(nonce)
    buffer.putShort(payload.size.toShort())
    buffer.put(flags.toByte())
    buffer.put(type.toByte())
    buffer.put(payload)
    val bytes = buffer.array()
    val sum = sum32SkipFirst4(bytes)
    bytes[0] = (sum ushr 24).toByte()
    bytes[1] = (sum ushr 16).toByte()
    bytes[2] = (sum ushr 8).toByte()
    bytes[3] = sum.toByte()
    return bytes
}

private val PREFS_RANGE = "uwis_range_prefs"
private val KEY_START_H = "range_start_h"
private val KEY_END_H = "range_end_h"
private val KEY_END_LATEST = "range_end_latest"
private val KEY_MAX_PKT = "range_max_pkt"

class UwisForegroundService : Service() {

    @Volatile internal var requestSetupInProgress = false
    @Volatile internal var requestSetupStartedAtMs = 0L
    @Volatile internal var verifyAfterSend = false
    @Volatile internal var verifyTargetIp: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    internal fun buildPackettest2(type: Int, flags: Int, payload: ByteArray): ByteArray {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    internal fun sendStatus(status: String) {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    companion object {
        fun requestSetup(context: Context, targetIp: String? = null) {
            TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
        }
    }
}
