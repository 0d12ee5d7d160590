package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.databinding.DialogGeneralSetupEditBinding
import com.example.uwisviewer.wire.MasterSetupModel
import com.example.uwisviewer.wire.SetupStore
import java.math.BigDecimal
import kotlin.math.abs

/**
 * Edits the general setup kept in SetupStore: buoy positions (degrees here, 1e-7 degrees stored,
 * empty = undefined; typed, from the device's location or picked on MainActivity's map), support buoy
 * serials, salinity, water temperature and service mode.
 */
class GeneralSetupEditDialogFragment : DialogFragment() {

    private lateinit var b: DialogGeneralSetupEditBinding
    private var model = MasterSetupModel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        b = DialogGeneralSetupEditBinding.inflate(layoutInflater)
        b.sbSalinity.max = 40 // ppt
        // Progress is in 0.1 °C steps, so 400 → 40.0 °C. The stored value is in 1/100 °C (progress
        // × 10).
        b.sbTemperature.max = 400 // 0.1 °C steps
        b.sbSalinity.setOnSeekBarChangeListener(SimpleSeekListener {
            b.tvSalinityValue.text = getString(R.string.salinity_value, it)
        })
        b.sbTemperature.setOnSeekBarChangeListener(SimpleSeekListener {
            b.tvTemperatureValue.text = getString(R.string.temperature_value, it / 10.0)
        })
        bindPositionButtons(b.btnMainUseCurrentGps, b.btnMainPickOnMap, b.btnMainClear, b.etMainLat, b.etMainLon)
        bindPositionButtons(b.btnSupport1UseCurrentGps, b.btnSupport1PickOnMap, b.btnSupport1Clear, b.etSupport1Lat, b.etSupport1Lon)
        bindPositionButtons(b.btnSupport2UseCurrentGps, b.btnSupport2PickOnMap, b.btnSupport2Clear, b.etSupport2Lat, b.etSupport2Lon)
        b.btnLoadFromStorage.setOnClickListener { load() }
        b.btnSaveToStorage.setOnClickListener { save() }
        // The fields start from the stored setup.
        load()
        return AlertDialog.Builder(requireContext())
            .setView(b.root)
            .create()
    }

    private fun bindPositionButtons(gps: Button, pick: Button, clear: Button, lat: EditText, lon: EditText) {
        gps.setOnClickListener {
            // Without a last known location only a toast is shown, and the fields are unchanged.
            val loc = host().bestLastKnownLocation() ?: return@setOnClickListener toast(R.string.location_unavailable)
            setPosition(lat, lon, loc.latitude, loc.longitude)
        }
        pick.setOnClickListener {
            // The dialogs on screen step aside until the next tap on the map fills this position
            val shown = parentFragmentManager.fragments.mapNotNull { (it as? DialogFragment)?.dialog }.filter { it.isShowing }
            shown.forEach { it.hide() }
            // The host keeps one pick callback, so a later pick button replaces an earlier pending
            // one.
            host().mapPick = { p ->
                setPosition(lat, lon, p.latitude, p.longitude)
                shown.forEach { it.show() }
            }
        }
        // Cleared fields are saved as undefined.
        clear.setOnClickListener { lat.text.clear(); lon.text.clear() }
    }

    /**
     * Throws ClassCastException if the hosting activity is not MainActivity.
     */
    private fun host() = requireActivity() as MainActivity

    private fun setPosition(lat: EditText, lon: EditText, latitude: Double, longitude: Double) {
        // Rounded to 1e-7 degrees, the stored precision, so the text shows what save will keep.
        lat.setText(degrees(Math.round(latitude * 1e7).toInt()))
        lon.setText(degrees(Math.round(longitude * 1e7).toInt()))
    }

    private fun load() {
        model = SetupStore.loadGeneralSetup(requireContext())
        b.etMainLat.setText(degrees(model.latitudeMaster))
        b.etMainLon.setText(degrees(model.longitudeMaster))
        b.etSupport1Id.setText(model.slave1Serial.orEmpty())
        b.etSupport1Lat.setText(degrees(model.latitudeSlave1))
        b.etSupport1Lon.setText(degrees(model.longitudeSlave1))
        b.etSupport2Id.setText(model.slave2Serial.orEmpty())
        b.etSupport2Lat.setText(degrees(model.latitudeSlave2))
        b.etSupport2Lon.setText(degrees(model.longitudeSlave2))
        b.sbSalinity.progress = model.saltPpt
        // Integer division drops the last digit, e.g. 1237 → 123 → 12.3 °C.
        b.sbTemperature.progress = model.waterTempCentiCelsius / 10
        // Service mode: bit 0 of the system options (set = optimized speed)
        (if (model.systemOptions and 1 == 1) b.rbOptimizedSpeed else b.rbFullService).isChecked = true
        // The counts are read from the stored setups, not from the loaded model.
        showCounts()
    }

    // Counts of the stored setups, which the general setup carries
    private fun storedCounts(): List<Int> = requireContext().let {
        listOf(
            SetupStore.loadDiverPayloads(it).size, SetupStore.loadStaticMarkPayloads(it).size,
            SetupStore.loadDynamicMarkPayloads(it).size
        )
    }

    private fun showCounts() {
        val (divers, staticMarks, dynamicMarks) = storedCounts()
        b.tvDiversCount.text = getString(R.string.divers_count, divers)
        b.tvStaticMarksCount.text = getString(R.string.static_marks_count, staticMarks)
        b.tvDynamicMarksCount.text = getString(R.string.dynamic_marks_count, dynamicMarks)
    }

    private fun save() {
        // lat, lon of the main buoy, then of support buoys 1 and 2, in 1e-7 degrees (null = undefined)
        val c = listOf(
            b.etMainLat to 90, b.etMainLon to 180, b.etSupport1Lat to 90, b.etSupport1Lon to 180,
            b.etSupport2Lat to 90, b.etSupport2Lon to 180
        ).map { (field, limit) ->
            val text = field.text.toString().trim()
            // An empty field becomes null. A non-number, or a value beyond ±90 or ±180, aborts the
            // whole save with a toast.
            if (text.isEmpty()) null
            else Math.round(
                (text.toDoubleOrNull()?.takeIf { abs(it) <= limit } ?: return toast(R.string.coordinate_out_of_range)) * 1e7
            ).toInt()
        }
        // Counts are read again at save time, so the saved setup carries the stored setups as they
        // are now.
        val (divers, staticMarks, dynamicMarks) = storedCounts()
        model.apply {
            latitudeMaster = c[0]; longitudeMaster = c[1]
            latitudeSlave1 = c[2]; longitudeSlave1 = c[3]
            latitudeSlave2 = c[4]; longitudeSlave2 = c[5]
            // A blank serial is saved as null.
            slave1Serial = b.etSupport1Id.text.toString().trim().ifEmpty { null }
            slave2Serial = b.etSupport2Id.text.toString().trim().ifEmpty { null }
            saltPpt = b.sbSalinity.progress
            // e.g. progress 123 → 1230, i.e. 12.30 °C.
            waterTempCentiCelsius = b.sbTemperature.progress * 10
            // Only bit 0 is changed; the other option bits keep their loaded values.
            systemOptions = (systemOptions and 1.inv()) or (if (b.rbOptimizedSpeed.isChecked) 1 else 0)
            numDivers = divers; numStaticMarks = staticMarks; numDynamicMarks = dynamicMarks
        }
        SetupStore.saveGeneralSetup(requireContext(), model)
        toast(R.string.saved_to_storage_ok)
    }

    private fun toast(@StringRes res: Int) = Toast.makeText(requireContext(), res, Toast.LENGTH_SHORT).show()

    // 1e-7 degrees as plain degrees text ("" when undefined)
    private fun degrees(e7: Int?): String =
        e7?.let { BigDecimal.valueOf(it.toLong(), 7).stripTrailingZeros().toPlainString() }.orEmpty()
}
