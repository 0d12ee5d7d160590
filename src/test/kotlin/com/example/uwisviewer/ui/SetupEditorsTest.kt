/*
 * Robolectric tests for the setup editors reached from the main screen's sync dialog. The first
 * test uses the buoy link rule to request and send setups and to start and end a dive. The others
 * cover the general setup dialog (counts, scaled coordinates, range checks, store and load),
 * picking a position on the map with the dialog stack hidden and restored, and the diver list
 * (add, buddy pairing, removal with renumbering, and the limit). Dialogs are found by fragment
 * tag, and each click idles the main looper so that posted UI work ends before the next assertion.
 */
package com.example.uwisviewer.ui

import android.Manifest
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.awayAndBack
import com.example.uwisviewer.endMains
import com.example.uwisviewer.net.BuoyLinkRule
import com.example.uwisviewer.startMain
import com.example.uwisviewer.touchMap
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.SetupStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupEditorsTest {

    /**
     * As a JUnit rule it wraps every test, but only the first test starts its buoy.
     */
    @get:Rule val link = BuoyLinkRule()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    /**
     * Runs only the tasks already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = endMains()

    /**
     * Throws if no fragment is shown under that tag or if it holds no AlertDialog.
     */
    private fun dialog(tag: String) = (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    private fun click(d: Dialog, id: Int) {
        d.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id)!!.text.toString()

    private fun toast(res: Int) = assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast())

    // As the app opens it: the main screen's sync button, then the sync dialog's System setup editor button
    private fun openEditor(): AlertDialog {
        main = startMain()
        main.findViewById<View>(R.id.btnSync).performClick()
        idle()
        click(dialog("sync"), R.id.btnSystemSetupEditor)
        return dialog("systemSetupEditor")
    }

    @Test
    fun editorRequestsAndSendsSetupsStartsAndEndsDiveAndShowsMessageSetups() {
        link.startBuoy()
        val ed = openEditor()
        // The stand-in's first fix starts the main screen's own setup sync: the editor's request comes after it
        link.waitFor("automatic setup sync") { link.pump(); text(ed, R.id.tvLastResult) == "SETUP_FINISH_OK" }
        // Clearing the store means the next wait can pass only once this request has filled the
        // alarm payloads again.
        SetupStore.replaceAllSetups(app, null, emptyList(), emptyList(), emptyList(), emptyList())
        click(ed, R.id.btnRequestSetups)
        link.pump()
        link.waitFor("setups") { SetupStore.loadAlarmPayloads(app).isNotEmpty() && text(ed, R.id.tvLastResult) == "SETUP_FINISH_OK" }

        click(ed, R.id.btnEditMessageSetups)
        // Each message setup is shown as its number, name, priority and, when set, "ack required",
        // then its text, with a blank line between entries.
        assertEquals(
            "#1 SOS (priority 1, ack required)\nDiver needs help\n\n#2 Return (priority 5)\nReturn to the boat",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        )

        click(ed, R.id.btnSendSetups)
        link.pump()
        // The wait accepts any SETUP_SEND result and the next line asserts the OK one, so a failed
        // send shows up as a wrong value rather than a timeout.
        link.waitFor("read-back") { text(ed, R.id.tvLastResult).startsWith("SETUP_SEND") }
        assertEquals("SETUP_SEND_OK", text(ed, R.id.tvLastResult))

        click(ed, R.id.btnRequestStartDive)
        link.pump()
        link.waitFor("dive start") { text(ed, R.id.tvDiveStatus) == "started" }
        click(ed, R.id.btnRequestEndDive)
        link.pump()
        link.waitFor("dive end") { text(ed, R.id.tvDiveStatus) == "ended" }
    }

    @Test
    fun generalSetupIsSavedAndReadBackAndBadCoordinatesAreRefused() {
        // Two default diver payloads and one 27-byte static mark are stored first, so the dialog
        // shows the counts 2 and 1 and the saved setup carries them.
        SetupStore.replaceAllSetups(
            app, null, (1..2).map { it to DiverSetupCodec.createDefaultPayload(it) }, listOf(1 to ByteArray(27)),
            emptyList(), emptyList()
        )
        click(openEditor(), R.id.btnEditGeneralSetups)
        val g = dialog("generalSetupEdit")
        assertEquals(app.getString(R.string.divers_count, 2), text(g, R.id.tvDiversCount))
        assertEquals(app.getString(R.string.static_marks_count, 1), text(g, R.id.tvStaticMarksCount))

        g.findViewById<EditText>(R.id.etMainLat)!!.setText("47.65")
        g.findViewById<EditText>(R.id.etMainLon)!!.setText("-9.4312345")
        g.findViewById<EditText>(R.id.etSupport1Id)!!.setText("SB-0001")
        g.findViewById<SeekBar>(R.id.sbSalinity)!!.progress = 35
        g.findViewById<SeekBar>(R.id.sbTemperature)!!.progress = 185
        // Salinity progress maps one to one onto ppt. Temperature progress is in tenths of a
        // degree: 185 shows as 18.5 °C and is saved as 1850 hundredths.
        assertEquals("35 ppt", text(g, R.id.tvSalinityValue))
        assertEquals("18.5 °C", text(g, R.id.tvTemperatureValue))
        // The optimized speed option is what leads to systemOptions 1 below.
        click(g, R.id.rbOptimizedSpeed)
        // The device's last known location fills support buoy 2
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With fine location granted and a GPS last-known location set, the use-current-GPS button
        // has a position to read.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.6501; longitude = 9.4302; time = 1 }
        )
        click(g, R.id.btnSupport2UseCurrentGps)
        click(g, R.id.btnSaveToStorage)
        toast(R.string.saved_to_storage_ok)

        val m = SetupStore.loadGeneralSetup(app)
        // Coordinates are stored as degrees × 10^7: 47.65 becomes 476500000, −9.4312345 becomes
        // −94312345, and the location 47.6501, 9.4302 becomes 476501000 and 94302000. Support 1's
        // position was never typed, so it stays null.
        assertEquals(listOf(476500000, -94312345, null, null, 476501000, 94302000), listOf(
            m.latitudeMaster, m.longitudeMaster, m.latitudeSlave1, m.longitudeSlave1, m.latitudeSlave2, m.longitudeSlave2
        ))
        assertEquals(listOf("SB-0001", 35, 1850, 1, 2, 1, 0), listOf(
            m.slave1Serial, m.saltPpt, m.waterTempCentiCelsius, m.systemOptions, m.numDivers, m.numStaticMarks, m.numDynamicMarks
        ))

        // Out of range: refused, nothing saved; Load brings the stored values back
        click(g, R.id.btnMainClear)
        g.findViewById<EditText>(R.id.etSupport1Lon)!!.setText("180.5")
        // Longitude 180.5 is outside ±180, so the save is refused with a toast and the stored
        // setup still equals m.
        click(g, R.id.btnSaveToStorage)
        toast(R.string.coordinate_out_of_range)
        assertEquals(m, SetupStore.loadGeneralSetup(app))
        click(g, R.id.btnLoadFromStorage)
        // Load refills every field from storage: the cleared main position comes back, and the
        // support 1 longitude, which was never saved, is empty again.
        assertEquals(listOf("47.65", "-9.4312345", ""), listOf(R.id.etMainLat, R.id.etMainLon, R.id.etSupport1Lon).map { text(g, it) })

        // Cleared: undefined
        click(g, R.id.btnMainClear)
        click(g, R.id.btnSaveToStorage)
        // An empty main position is saved as null, not as zero.
        assertNull(SetupStore.loadGeneralSetup(app).latitudeMaster)
    }

    @Test
    fun pickOnMapFillsThePositionAndKeepsTheOtherEdits() {
        click(openEditor(), R.id.btnEditGeneralSetups)
        val g = dialog("generalSetupEdit")
        g.findViewById<EditText>(R.id.etSupport1Lat)!!.setText("47.1")
        click(g, R.id.btnMainPickOnMap)
        // Picking on the map hides the general editor and both dialogs beneath it, so the map
        // itself can be touched.
        assertFalse(g.isShowing || dialog("systemSetupEditor").isShowing || dialog("sync").isShowing)

        touchMap(main, LatLng(47.6512, 9.4321), 50)
        assertTrue(g.isShowing && dialog("systemSetupEditor").isShowing && dialog("sync").isShowing)
        // After the touch, all three dialogs show again and the main position holds the touched
        // point to within 1e-5 degrees. The support 1 latitude typed earlier is kept, and
        // main.mapPick is null afterwards.
        assertEquals(47.6512, text(g, R.id.etMainLat).toDouble(), 1e-5)
        assertEquals(9.4321, text(g, R.id.etMainLon).toDouble(), 1e-5)
        assertEquals("47.1", text(g, R.id.etSupport1Lat))
        assertNull(main.mapPick)
    }

    @Suppress("UNCHECKED_CAST")
    private fun rows(list: Dialog): List<View> {
        val rv = list.findViewById<RecyclerView>(R.id.rvDivers)!!
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds a fresh view holder for each item, so the rows can be read without the
        // list being laid out. Every holder is made with view type 0, and the unchecked cast lets
        // the test call the adapter's typed methods.
        return (0 until a.itemCount).map { i -> a.createViewHolder(rv, 0).also { a.bindViewHolder(it, i) }.itemView }
    }

    private fun fill(edit: Dialog, vararg values: String) =
        listOf(R.id.etUnitSerial, R.id.etFirstName, R.id.etLastName, R.id.etAlias).zip(values)
            .forEach { (id, v) -> edit.findViewById<EditText>(id)!!.setText(v) }

    /**
     * Gives (stored id, buddy id read from the payload) pairs in the order the store returns them.
     */
    private fun buddies() = SetupStore.loadDiverPayloads(app).map { (id, p) -> id to DiverSetupCodec.readDiveBuddyId(p) }

    @Test
    fun diversAreAddedEditedPairedAndRemovedUpToTheLimit() {
        click(openEditor(), R.id.btnEditDiverSetups)
        val list = dialog("diverSetups")
        click(list, R.id.btnAddNewDiver)
        var edit = dialog("diverEdit")
        assertEquals(app.getString(R.string.diver_id_label, 1), text(edit, R.id.tvDiverId))
        fill(edit, "UW-1001", "Anna", "Berg")
        click(edit, R.id.btnSaveToStorage)
        // Without an alias the save is refused with the required-fields toast.
        toast(R.string.required_fields_missing)
        fill(edit, "UW-1001", "Anna", "Berg", "ANNA")
        click(edit, R.id.btnSaveToStorage)

        click(list, R.id.btnAddNewDiver)
        edit = dialog("diverEdit")
        fill(edit, "UW-1002", "Ben", "Claes", "BEN")
        edit.findViewById<Spinner>(R.id.spDiveBuddy)!!.setSelection(1) // Anna Berg
        awayAndBack() // the edits and the chosen buddy stay
        idle()
        click(edit, R.id.btnSaveToStorage)
        // Saving Ben with Anna as his buddy records the pairing on both sides: 1 → 2 and 2 → 1.
        assertEquals(listOf(1 to 2, 2 to 1), buddies())
        assertEquals(listOf("Diver 1 · UW-1001", "Diver 2 · UW-1002"),
            rows(list).map { it.findViewById<TextView>(R.id.tvDiverTitle).text.toString() })

        // Removing diver 1 from its row: Ben becomes diver 1, with no buddy
        rows(list)[0].performClick()
        idle()
        // The remove button asks for confirmation first; the positive button of the latest dialog
        // confirms it.
        click(dialog("diverEdit"), R.id.btnRemoveDiver)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(1 to 0), buddies())
        // The payload saved as diver 2 is now read as diver 1.
        assertEquals("BEN", DiverSetupCodec.readAlias(SetupStore.loadDiverPayload(app, 1)!!))
        assertEquals(listOf("Diver 1 · UW-1002"), rows(list).map { it.findViewById<TextView>(R.id.tvDiverTitle).text.toString() })

        // Ids 2 to 100 are written straight into the store, so with Ben at 1 there are 100 divers
        // and adding another is refused.
        for (id in 2..100) SetupStore.saveDiverPayload(app, id, DiverSetupCodec.createDefaultPayload(id))
        click(list, R.id.btnAddNewDiver)
        toast(R.string.diver_limit_reached)
    }
}
