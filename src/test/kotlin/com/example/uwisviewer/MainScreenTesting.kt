package com.example.uwisviewer

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.license.deviceWithAndroidId
import com.example.uwisviewer.net.buildPacket
import com.example.uwisviewer.wire.PacketRouter
import java.nio.ByteBuffer
import java.time.Duration
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Every main screen started, kept so endMains can take each one through destroy and awayAndBack
 * can cycle them all.
 */
private val mains = mutableListOf<ActivityController<MainActivity>>()

/** Starts the main screen as the launcher does (behind the licence gate). */
internal fun startMain(): MainActivity {
    deviceWithAndroidId() // a device has one; the licence screen shows its fingerprint
    // setup() runs create, start and resume. The controller is kept so the screen can later leave
    // PacketRouter and AlarmCenter in endMains.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { mains += it }.get()
    idleMain()
    return activity
}

/** Ends the main screens started: they leave PacketRouter and AlarmCenter (an @After of each test class that starts one). */
internal fun endMains() {
    mains.forEach { it.pause().stop().destroy() }
    mains.clear()
}

/** The user leaves the app (screen off) and comes back to the main screens. */
internal fun awayAndBack() = mains.forEach { it.pause().stop().restart().resume() }

/**
 * Runs main-looper work due within the next 500 ms of looper time, not wall time.
 */
internal fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/** A finger on the map view: a tap, or a press held past the long-press time. */
internal fun touchMap(a: MainActivity, p: LatLng, holdMs: Long, on: View = a.mapView) {
    // Throws if mapObj is still null, so call this only once the map object is set.
    val s = a.mapObj!!.projection.toScreenLocation(p)
    val t = SystemClock.uptimeMillis()
    on.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.x, s.y, 0))
    // Looper time moves on by holdMs between down and up, so a hold past the long-press timeout
    // lets that callback fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
    // Same downTime as the down event and an eventTime holdMs later, so both events belong to one
    // gesture of that length.
    on.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, s.x, s.y, 0))
    idleMain()
}

/** A packet from the buoy, handed to PacketRouter as the service's receive loop does. */
internal fun route(type: Int, fill: ByteBuffer.() -> Unit) =
    PacketRouter.route(buildPacket(type, payload = ByteBuffer.allocate(64).apply(fill).let { it.array().copyOf(it.position()) }))

/**
 * Signed 32-bit ints in units of 1e-7 degree, longitude first (5.1 becomes 51000000). Values
 * beyond about ±214.7 degrees do not fit.
 */
internal fun ByteBuffer.lonLat(lon: Double, lat: Double) = putInt(Math.round(lon * 1e7).toInt()).putInt(Math.round(lat * 1e7).toInt())

/** A diver's fix at 12.34 m. */
internal fun fix(id: Int, lon: Double, lat: Double) = route(0x10) { put(id.toByte()).lonLat(lon, lat).putShort(1234).put(1) }

/** A list's rows as its adapter binds them. */
@Suppress("UNCHECKED_CAST")
internal fun boundRows(rv: RecyclerView): List<View> {
    val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    // One holder of view type 0 per position, bound in turn, so the rows can be read without
    // layout or scrolling.
    return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView }
}
