/*
 * Bottom sheet that lets the user pick a window of hours back from now (0–720) and a packet limit,
 * then stores them in private shared preferences. onCreateView restores the saved values into the
 * slider, switch and text field, then wires listeners that call updatePreview on every change.
 * Preview and save both pass the slider pair through normalizeHoursBack, so the larger value
 * becomes the start. Saving writes all four keys and dismisses the sheet.
 */
package com.example.uwisviewer.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.example.uwisviewer.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.RangeSlider
import kotlin.math.max
import kotlin.math.min

class DeviceLogRangeSheet : BottomSheetDialogFragment() {

    companion object {
        private const val PREFS = "uwis_range_prefs"
        private const val KEY_START_H = "range_start_h"
        private const val KEY_END_H = "range_end_h"
        private const val KEY_END_LATEST = "range_end_latest"
        private const val KEY_MAX_PKT = "range_max_pkt"

        /**
         * The context must be a FragmentActivity; any other Context fails the cast with
         * ClassCastException before the sheet is shown.
         */
        fun show(context: Context) {
            val act = context as FragmentActivity
            DeviceLogRangeSheet().show(act.supportFragmentManager, "deviceLogRangeSheet")
        }
    }

    private lateinit var slider: RangeSlider
    private lateinit var swLatest: MaterialSwitch
    private lateinit var txtPreview: TextView
    private lateinit var edtMaxPkt: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.sheet_device_log_range, container, false)
        slider = v.findViewById(R.id.sliderRange)
        swLatest = v.findViewById(R.id.swEndLatest)
        txtPreview = v.findViewById(R.id.txtPreview)
        edtMaxPkt = v.findViewById(R.id.edtMaxPkt)

        // Buttons
        v.findViewById<Button>(R.id.btnAll).setOnClickListener {
            // Both thumbs at zero with the switch on previews as "0 h back → latest".
            slider.values = listOf(0f, 0f)   // default: latest
            swLatest.isChecked = true
            updatePreview()
        }
        v.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        v.findViewById<Button>(R.id.btnSave).setOnClickListener { saveAndClose() }

        // Load prefs
        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With nothing saved, the defaults give a 0–0 range that ends at latest and a packet limit
        // of 0.
        val endLatest = prefs.getBoolean(KEY_END_LATEST, true)
        val startH = prefs.getFloat(KEY_START_H, 0f)
        val endH = prefs.getFloat(KEY_END_H, 0f)
        val maxPkt = prefs.getInt(KEY_MAX_PKT, 0)

        // Slider basic config (720 hours window)
        slider.valueFrom = 0f
        slider.valueTo = 720f
        slider.stepSize = 1f
        // Values are applied after the range and step are set, so the restored whole-hour floats
        // sit inside 0–720 on the 1-hour grid.
        slider.values = listOf(startH, endH)

        swLatest.isChecked = endLatest
        edtMaxPkt.setText(maxPkt.toString())

        // Events
        slider.addOnChangeListener { _, _, _ -> updatePreview() }
        swLatest.setOnCheckedChangeListener { _, _ -> updatePreview() }
        // Runs once so the preview matches the restored state before the user touches anything.
        updatePreview()

        return v
    }

    private fun updatePreview() {
        val startHRaw = slider.values[0]
        val endHRaw = slider.values[1]

        // Thumb order is ignored: values 5.7 and 48.2 truncate to 5 and 48 and become (48, 5),
        // shown as "48 h back → 5 h back".
        val (startBack, endBack) = normalizeHoursBack(startHRaw, endHRaw)

        val endLatest = swLatest.isChecked
        // When the end is latest, endBack is left out of the text, though the slider still holds
        // it.
        txtPreview.text =
            if (endLatest) "Reading: $startBack h back → latest"
            else "Reading: $startBack h back → $endBack h back"

        slider.isEnabled = true
    }

    // Clamps both values to whole non-negative hours and orders them as (larger, smaller)
    private fun normalizeHoursBack(a: Float, b: Float): Pair<Int, Int> {
        val x = a.toInt().coerceAtLeast(0)
        val y = b.toInt().coerceAtLeast(0)
        return max(x, y) to min(x, y)
    }

    private fun saveAndClose() {
        val startHRaw = slider.values[0]
        val endHRaw = slider.values[1]

        // Normalize to hours_back and ensure start >= end
        val (startHFinal, endHFinal) = normalizeHoursBack(startHRaw, endHRaw)

        val endLatest = swLatest.isChecked
        // Empty or non-numeric input, such as "abc", is stored as 0.
        val maxPkt = edtMaxPkt.text?.toString()?.toIntOrNull() ?: 0

        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // All four keys are written in one edit, so onCreateView restores them together next time,
        // with start always the larger hours-back value.
        prefs.edit {
            putFloat(KEY_START_H, startHFinal.toFloat())
            putFloat(KEY_END_H, endHFinal.toFloat())
            putBoolean(KEY_END_LATEST, endLatest)
            putInt(KEY_MAX_PKT, maxPkt)
        }

        Toast.makeText(requireContext(), "Range saved. Use Start to begin.", Toast.LENGTH_SHORT).show()
        dismiss()
    }
}
