package com.example.uwisviewer.net

import android.os.Looper
import androidx.preference.PreferenceManager
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The buoy link for tests: the service built by Robolectric, the buoy address on loopback, and the buoy stand-in on demand. */
class BuoyLinkRule : ExternalResource() {

    lateinit var controller: ServiceController<UwisForegroundService>
    private var buoy: Process? = null

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes before returning, so the service created next already sees loopback as
        // the buoy.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_buoy_ip", "127.0.0.1").commit()
        // create() only. Intents reach onStartCommand only through pump.
        controller = Robolectric.buildService(UwisForegroundService::class.java).create()
    }

    // Frees UDP ports 50001 and 50000 for the next test (python3 may be a launcher with the stand-in as its child)
    override fun after() {
        controller.destroy()
        val procs = buoy?.let { it.descendants().toList() + it.toHandle() }.orEmpty()
        procs.forEach { it.destroy() }
        // Waits for every process to exit, so both ports are free before the next test binds them.
        procs.forEach { it.onExit().join() }
    }

    fun startBuoy() {
        // The auth test's correct password is this "secret".
        buoy = ProcessBuilder("python3", "stubs/buoy/buoy.py", "--host", "127.0.0.1", "--port", "50000", "--password", "secret")
            .redirectErrorStream(true).start()
        val out = buoy!!.inputStream.bufferedReader()
        assertTrue(out.readLine().startsWith("listening"))
        thread(isDaemon = true) { out.forEachLine { } }
    }

    // Hands the intents the app started to the service, as Android would
    fun pump() {
        val app = RuntimeEnvironment.getApplication()
        // Delivers every pending started-service intent in order, each with startId 1, and returns
        // once none is left.
        while (true) controller.get().onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 1)
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Runs posted main-thread work between checks while the network work goes on in the
            // background. The limit is 10 s of wall time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
