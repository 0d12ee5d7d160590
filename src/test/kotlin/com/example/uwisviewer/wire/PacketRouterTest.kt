/*
 * Checks that PacketRouter.route hands a valid packet of type 0x10 to a registered listener as one
 * diver position. A copy with one changed byte and a copy one byte short are both dropped.
 */
package com.example.uwisviewer.wire

import com.example.uwisviewer.net.buildPacket
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketRouterTest {

    @Test
    fun routesDiverInfoAndDropsCorruptedPackets() {
        val fixes = mutableListOf<String>()
        val listener = object : PacketRouter.Listener {
            override fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {
                fixes += "$diverId $lon $lat $depthMeters $reliable"
            }
        }
        PacketRouter.addListener(listener)
        // The 12 bytes are big-endian, ByteBuffer's default: diver 7, longitude 94300000 and
        // latitude 476500000 in units of 1e-7 degrees, depth 1234 in hundredths of a metre, and
        // flag 1. They are read back as 9.43, 47.65, 12.34 and true.
        val payload = ByteBuffer.allocate(12).put(7).putInt(94300000).putInt(476500000).putShort(1234).put(1).array()
        val good = buildPacket(0x10, 0, payload)
        val corrupted = good.copyOf().also { it[20]++ }
        val truncated = good.copyOf(good.size - 1)
        listOf(good, corrupted, truncated).forEach(PacketRouter::route)
        // PacketRouter is shared across tests, so the listener is removed before asserting.
        PacketRouter.removeListener(listener)
        assertEquals(listOf("7 9.43 47.65 12.34 true"), fixes)
    }
}
