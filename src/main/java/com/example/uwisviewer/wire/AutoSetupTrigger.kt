package com.example.uwisviewer.wire

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Triggert einmalig ein "Setup sync", sobald ein DiverInfo-Paket mit plausibler Position auftaucht.
 */
class AutoSetupTrigger(
    private val startSetup: () -> Unit
) : PacketRouter.Listener {

    private val fired = AtomicBoolean(false)

    fun start() {
        PacketRouter.addListener(this)
    }

    fun stop() {
        PacketRouter.removeListener(this)
    }

    override fun onDiverInfo(diverId: Int, lon: Double, lat: Double, depthMeters: Double?, reliable: Boolean) {
        // Early exit only. The compareAndSet below still guarantees a single startSetup across
        // threads.
        if (fired.get()) return

        // Nur plausible Fixes berücksichtigen
        if (!PacketRouterHelpers.isReasonableFix(lon, lat)) return

        // The flag is never reset, so restarting this instance never triggers again.
        if (fired.compareAndSet(false, true)) {
            Log.i("UWIS/AutoSetup", "DiverInfo noticed → Setup sync (once), reliable=$reliable")
            startSetup.invoke()
        }
    }

    /** Als bereits ausgelöst markieren, z. B. wenn das Setup anderweitig gestartet wurde. */
    fun markFired() { fired.set(true) }
}
