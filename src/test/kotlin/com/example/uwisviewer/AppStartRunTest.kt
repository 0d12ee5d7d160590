package com.example.uwisviewer

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import com.example.uwisviewer.license.deviceWithAndroidId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start: runs the app in its host as Android would and writes target/screenshots/main.png.
 * In the suite it runs for 2 s; -Duwis.runSeconds=N runs it longer, -Duwis.buoy=ADDR points the
 * buoy address at a stand-in (loopback otherwise: never the real buoy).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AppStartRunTest {

    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun runsTheAppAndWritesTheScreen() {
        deviceWithAndroidId()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("pref_buoy_ip", System.getProperty("uwis.buoy", "127.0.0.1")).commit()

        // The manifest's launcher activity
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        try {
            // The device's network is up: the default-network callbacks hear of it, as on a device
            shadowOf(Looper.getMainLooper()).idle()
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }

            // The main looper runs for the given time, services started on the way run too
            val seconds = System.getProperty("uwis.runSeconds", "2").toDouble()
            val end = System.nanoTime() + (seconds * 1e9).toLong()
            do {
                startServicesTheAppStarted()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            } while (System.nanoTime() < end)

            assertEquals(View.GONE, controller.get().findViewById<View>(R.id.mapSplash).visibility)
            assertTrue(screenshot(controller.get()).length() > 10_000)
        } finally {
            // The app ends: its sockets and listeners go with it
            controller.pause().stop().destroy()
            services.values.forEach { it.destroy() }
        }
    }

    // Robolectric only records started services: run each, one instance per service, as Android does
    private fun startServicesTheAppStarted() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun screenshot(activity: Activity): File {
        val root = activity.window.decorView
        val dm = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, dm.widthPixels, dm.heightPixels)
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/main.png").absoluteFile
        out.parentFile!!.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
