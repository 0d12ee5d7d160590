/*
 * Drives the foreground service end to end under Robolectric against the buoy that BuoyLinkRule
 * starts, checking both the screens and the status broadcasts. A receiver registered before each
 * test appends every UWIS_STATUS and UWIS_DIVELOG_STATUS value to one shared list, so assertions
 * can look at the last state, count states or compare their order. Each step follows the same
 * rhythm: trigger an action by a click or an intent, call link.pump(), then link.waitFor a
 * condition on the views or the list, because the replies arrive asynchronously. The last test
 * starts no buoy and advances the main looper clock to reach the setup timeout.
 */
package com.example.uwisviewer.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.boundRows
import com.example.uwisviewer.export.DeviceLogExporter.ExportLogItem
import com.example.uwisviewer.export.DeviceLogStore
import com.example.uwisviewer.track.LogsActivity
import com.example.uwisviewer.ui.SyncDialogFragment
import com.example.uwisviewer.wire.SetupStore
import com.google.android.material.slider.RangeSlider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UwisForegroundServiceTest {

    @get:Rule val link = BuoyLinkRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects both kinds of value in the order received; the tests read last(), counts and
     * lastIndexOf from it.
     */
    private val statuses = CopyOnWriteArrayList<String>() // and the dive-log states
    private val statusReceiver = object : BroadcastReceiver() {
        // A status broadcast carries "status"; otherwise it must be a dive-log broadcast with
        // EXTRA_DIVELOG_STATE, and the !! makes a broadcast with neither extra fail the test.
        override fun onReceive(c: Context?, i: Intent) { statuses += i.getStringExtra("status") ?: i.getStringExtra("EXTRA_DIVELOG_STATE")!! }
    }

    @Before
    fun setUp() {
        // One receiver listens for both actions; it is registered as not exported, so other apps
        // cannot deliver to it.
        app.registerReceiver(statusReceiver, IntentFilter("UWIS_STATUS").apply { addAction("UWIS_DIVELOG_STATUS") }, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Reads the text of each bound row; every row view is expected to be a TextView, otherwise the
     * cast throws.
     */
    private fun lines(rv: RecyclerView) = boundRows(rv).map { (it as TextView).text.toString() }

    @Test
    fun syncDialogRequestsSetupsAndAuthenticates() {
        link.startBuoy()
        val activity = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        SyncDialogFragment().show(activity.supportFragmentManager, "sync")
        // Idling runs the fragment transaction, so the dialog and its views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("sync") as DialogFragment).dialog as AlertDialog
        val log = dialog.findViewById<RecyclerView>(R.id.rvSyncLog)!!
        val status = dialog.findViewById<TextView>(R.id.tvStatus)!!
        link.pump()

        dialog.findViewById<Button>(R.id.btnRequestSetup)!!.performClick()
        link.pump()
        // The finished line is the last thing the sync writes, so waiting for it means every
        // received line is already in the log.
        link.waitFor("setup sync") { lines(log).contains(app.getString(R.string.sync_finished_ok)) }
        assertTrue(lines(log).containsAll(listOf(
            app.getString(R.string.sync_received_diver, "#1 Anna Berg (ANNA)"),
            app.getString(R.string.sync_received_static, "Anchor (depth 12.50 m)"),
            app.getString(R.string.sync_received_dynamic, "CH04 Slow (depth 31.13 m)"),
            app.getString(R.string.sync_received_alarm, "#2 Return (priority 5)")
        )))
        // The stores are checked directly too: diver ids 1 to 3 in order, two alarms and a general
        // setup of three divers.
        assertEquals(listOf(1, 2, 3), SetupStore.loadDiverPayloads(app).map { it.first })
        assertEquals(2, SetupStore.loadAlarmPayloads(app).size)
        assertEquals(3, SetupStore.loadGeneralSetup(app).numDivers)

        // Sending an alarm needs authentication
        val alarm = Intent(app, UwisForegroundService::class.java).setAction(UwisForegroundService.ACTION_REQUEST_ALARM)
            .putExtra(UwisForegroundService.EXTRA_ALARM_ID, 1).putExtra(UwisForegroundService.EXTRA_ALARM_RECIPIENTS, intArrayOf(2))
        // Calling onStartCommand on the rule's service instance hands over the intent at once;
        // idling then delivers the status broadcast it sends.
        link.controller.get().onStartCommand(alarm, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // No authentication has happened yet in this test, so the alarm request is answered with
        // ALARM_AUTH_REQUIRED and is not sent.
        assertEquals("ALARM_AUTH_REQUIRED", statuses.last())

        val password = dialog.findViewById<EditText>(R.id.etPassword)!!
        val auth = dialog.findViewById<Button>(R.id.btnAuth)!!
        // With the password field still empty, a click only raises a toast and starts no service.
        auth.performClick()
        assertEquals(app.getString(R.string.give_password), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        password.setText("secret")
        auth.performClick()
        link.pump()
        // With "secret" the status reaches auth_ok; "wrong" then moves it to auth_failed, so an
        // authenticated session can still fail a later attempt.
        link.waitFor("auth ok") { status.text == app.getString(R.string.auth_ok) }

        password.setText("wrong")
        auth.performClick()
        link.pump()
        link.waitFor("auth failed") { status.text == app.getString(R.string.auth_failed) }
    }

    @Test
    fun logsScreenReadsTheDeviceLogOverTheSavedRange() {
        link.startBuoy()
        // Gives the buoy time to send positions, so the dive-log read has data to return.
        Thread.sleep(1500) // let the stand-in stream a second of positions
        val activity = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvLogStatus)
        // Every click is followed by idling, so any sheet or dialog it opens is attached before
        // the next lookup.
        fun click(id: Int) { activity.findViewById<android.view.View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        // hoursBack sets the slider's two values, measured in hours back from now; toLatest sets
        // the switch that ends the range at the latest entry.
        fun saveRange(hoursBack: List<Float>, toLatest: Boolean) {
            click(R.id.btnDeviceLogMenu)
            val sheet = activity.supportFragmentManager.findFragmentByTag("deviceLogRangeSheet")!!.requireView()
            sheet.findViewById<RangeSlider>(R.id.sliderRange).values = hoursBack
            sheet.findViewById<CompoundButton>(R.id.swEndLatest).isChecked = toLatest
            sheet.findViewById<Button>(R.id.btnSave).performClick()
        }
        fun finished(n: Int) = app.getString(R.string.status_log_transfer_finished, n)
        // Counts dive-log requests by their TX log lines under the UWIS tag, so a request that
        // never went out leaves the count unchanged.
        fun requestsSent() = ShadowLog.getLogsForTag("UWIS").count { it.msg.startsWith("TX RequestDiveLog") }

        saveRange(listOf(1f, 0f), toLatest = true)
        click(R.id.btnStartLogRead)
        link.pump()
        // The finished line carries the item count of DeviceLogStore, so the wait ends only when
        // the shown count matches the store.
        link.waitFor("dive log") { status.text == finished(DeviceLogStore.size()) }
        val items = DeviceLogStore.snapshot()
        assertTrue(items.any { it.type == ExportLogItem.Type.DivePosition && it.diverId == 1 && it.depthM != null })
        assertTrue(items.any { it.type == ExportLogItem.Type.BuoyInfo && it.meta["conn"] == "1" })

        // The request went to the stand-in, from one hour back to the latest
        val tx = ShadowLog.getLogsForTag("UWIS").last { it.msg.startsWith("TX RequestDiveLog") }.msg
        // The whole TX line is used as the assertion message, so a failure shows what was sent.
        assertTrue(tx, tx.contains("-> 127.0.0.1:50000") && tx.contains("end=LATEST"))
        val start = Regex("start=(\\d+)").find(tx)!!.groupValues[1].toLong()
        // start is in epoch seconds and should be now/1000 - 3600 for a one-hour range; for
        // example, at now = 10000 s it is near 6400. The 60 s of slack covers the time between
        // saving and sending.
        assertTrue(tx, Math.abs(System.currentTimeMillis() / 1000 - 3600 - start) < 60)

        // Stopped while its setup request runs: no dive-log request goes out
        val requests = requestsSent()
        val syncs = statuses.count { it == "SETUP_FINISH_OK" }
        // Stop is pressed straight after start, while the setup sync that precedes the dive-log
        // read is still running; once that sync finishes and another half second passes, no extra
        // request may appear and the status reads stopped with 0 items.
        click(R.id.btnStartLogRead)
        click(R.id.btnStopLogRead)
        link.pump()
        link.waitFor("setup sync") { statuses.count { it == "SETUP_FINISH_OK" } > syncs }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(requests, requestsSent())
        assertEquals(app.getString(R.string.status_log_transfer_stopped, 0), status.text)

        // A range with nothing in it ends the read, and the line stays on its result
        saveRange(listOf(5f, 3f), toLatest = false)
        click(R.id.btnStartLogRead)
        link.pump()
        link.waitFor("empty dive log") { status.text == finished(0) }
        // The extra wait and idle check that no late update overwrites the finished line.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(finished(0), status.text)
        // The state went to "RequestSent" before the request went out, and ended on "Ended"
        val (requested, sent, ended) = listOf("RequestSent", "RequestDiveLog sent", "Ended").map(statuses::lastIndexOf)
        assertTrue(statuses.toString(), requested in 0 until sent && requested < ended)
    }

    @Test
    fun setupRequestWithNoBuoyTimesOut() {
        // No buoy is started, so nothing answers the setup request.
        UwisForegroundService.requestSetup(app)
        link.pump()
        link.waitFor("setup start") { "SETUP_START" in statuses }
        // Runs the delayed main-thread tasks due within 26 s without real waiting; the setup
        // timeout must be among them and must leave the last status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertEquals("SETUP_REQUEST_FAIL: timeout", statuses.last())
    }
}
