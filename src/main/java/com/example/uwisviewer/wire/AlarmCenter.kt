/*
 * Turns alarm packets from PacketRouter into UI events. Alarm setups are cached by id, and each
 * sent alarm is combined with its cached setup into an AlarmEvent that goes to every registered
 * AlarmListener on the main looper. start must be called before anything arrives, and a setup that
 * comes after its alarm does not enrich it.
 */
package com.example.uwisviewer.wire

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** Sammelt Alarm-Setups und meldet gesendete Alarme an registrierte AlarmListener. */
object AlarmCenter : PacketRouter.Listener {

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<AlarmListener>()
    /**
     * Plain map without synchronization; a later setup for the same id replaces the earlier one.
     */
    private val alarmSetupById = mutableMapOf<Int, PacketRouter.AlarmSetup>()

    fun start() {
        PacketRouter.addListener(this)
    }

    fun stop() {
        PacketRouter.removeListener(this)
    }

    fun addListener(l: AlarmListener) {
        listeners.add(l)
    }

    fun removeListener(l: AlarmListener) {
        listeners.remove(l)
    }

    override fun onAlarmSetup(info: PacketRouter.AlarmSetup) {
        alarmSetupById[info.alarmId] = info
    }

    override fun onAlarmSent(msg: PacketRouter.AlarmSentMsg) {
        val setup = alarmSetupById[msg.alarmId]

        val title = buildString {
            append("Alarm #").append(msg.alarmId)
            if (!setup?.alias.isNullOrBlank()) append(" (").append(setup!!.alias).append(")")
        }

        val targets = decodeTargets(msg.recipientMask)

        val body = buildString {
            if (!setup?.description.isNullOrBlank()) appendLine(setup!!.description)
            append("Sender: ").append(msg.senderDiverId).append("\n")
            append("Targets: ").append(if (targets.isEmpty()) "-" else targets.joinToString(", "))
            if (setup?.priority != null) append("\nPriority: ").append(setup.priority)
            if (setup?.requiresAck == true) append(" (ack required)")
        }

        // Without a cached setup, priority defaults to 9; any value is clamped to 0..9, so 12
        // becomes 9.
        val priorityRaw = setup?.priority ?: 9
        val priority = priorityRaw.coerceIn(0, 9)
        val event = AlarmEvent(
            title = title,
            body = body,
            alarmId = msg.alarmId,
            senderDiverId = msg.senderDiverId,
            priority = priority,
            requiresAck = setup?.requiresAck == true
        )

        // Each listener call is posted to the main looper, so onAlarm runs there and only after
        // this method has returned.
        listeners.forEach { listener ->
            mainHandler.post { listener.onAlarm(event) }
        }
    }

    /** Bitmaske (LSB des ersten Bytes = ID1) → Liste aktivierter IDs. */
    private fun decodeTargets(mask: ByteArray): List<Int> {
        val out = mutableListOf<Int>()
        for (i in 0 until mask.size) {
            val b = mask[i].toInt() and 0xFF
            for (bit in 0 until 8) {
                if (((b shr bit) and 1) == 1) {
                    // IDs are 1-based, so byte 1, bit 2 (mask value 0x04) gives 1*8+2+1 = 11.
                    val id = i * 8 + bit + 1
                    out.add(id)
                }
            }
        }
        return out
    }
}
