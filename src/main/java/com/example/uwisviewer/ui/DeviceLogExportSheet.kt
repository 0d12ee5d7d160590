/*
 * Builds a bottom sheet in code where the user can set an optional start and end date-time, type
 * diver numbers, and then pick one of two export formats. The two date buttons open chained date
 * and time pickers, and each result is kept in fromLocal or toLocal. The two format buttons turn
 * those values and the typed text into a filter, pass it with the choice to the callback, and then
 * close the sheet. The callback is set by show(). If the system rebuilds the sheet, onCreateView
 * gets a handler from a hosting LogsActivity instead.
 */
package com.example.uwisviewer.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.fragment.app.FragmentActivity
import com.example.uwisviewer.R
import com.example.uwisviewer.track.LogsActivity
import com.example.uwisviewer.track.LogsActivityDeviceLogExportHandler
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class DeviceLogExportSheet : BottomSheetDialogFragment() {

    enum class ExportChoice { QGIS_TXT, ALL_NDJSON }
    data class DeviceLogExportFilter(
        val fromUtc: Instant?,
        val toUtc: Instant?,
        val diverIds: Set<Int>
    )

    /**
     * Only show() sets this, on a new instance. A sheet rebuilt by the system starts with null
     * here. If the host is not a LogsActivity, it stays null, and the format buttons only dismiss.
     */
    private var onExportChosen: ((ExportChoice, DeviceLogExportFilter) -> Unit)? = null

    private lateinit var btnFrom: MaterialButton
    private lateinit var btnTo: MaterialButton
    private lateinit var etDivers: EditText
    private lateinit var btnQgis: MaterialButton
    private lateinit var btnAll: MaterialButton

    /**
     * Null means that side of the range has no bound. The value stays in device local time until
     * collectFilter converts it.
     */
    private var fromLocal: LocalDateTime? = null   // en hora local del dispositivo (mostrada al usuario)
    private var toLocal: LocalDateTime? = null

    companion object {
        fun show(
            activity: FragmentActivity,
            onExportChosen: (ExportChoice, DeviceLogExportFilter) -> Unit
        ) {
            DeviceLogExportSheet().apply {
                this.onExportChosen = onExportChosen
            }.show(activity.supportFragmentManager, "DeviceLogExportSheet")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Recreated by the system (e.g. rotation): the choice goes to the Logs screen that hosts it now
        if (onExportChosen == null) (activity as? LogsActivity)?.let { onExportChosen = LogsActivityDeviceLogExportHandler(it) }
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }

        val title = TextView(ctx).apply {
            text = getString(R.string.logs_export_title)
            textSize = 18f
        }
        root.addView(title)

        // Estilo por defecto de MaterialButton
        val m3Button = com.google.android.material.R.attr.materialButtonStyle

        btnFrom = MaterialButton(ctx, null, m3Button).apply { text = getString(R.string.logs_export_from_optional) }
        btnTo   = MaterialButton(ctx, null, m3Button).apply { text = getString(R.string.logs_export_to_optional) }

        etDivers = EditText(ctx).apply {
            setHint(R.string.logs_export_divers_hint)
            inputType = InputType.TYPE_CLASS_TEXT
        }

        btnQgis = MaterialButton(ctx, null, m3Button).apply { text = getString(R.string.logs_export_qgis_txt) }
        btnAll  = MaterialButton(ctx, null, m3Button).apply { text = getString(R.string.logs_export_all_ndjson) }

        root.addView(btnFrom)
        root.addView(btnTo)
        root.addView(etDivers)
        root.addView(btnQgis)
        root.addView(btnAll)

        btnFrom.setOnClickListener {
            pickDateTime { sel -> fromLocal = sel; btnFrom.text = getString(R.string.logs_export_from_prefix, fmt(sel)) }
        }
        btnTo.setOnClickListener {
            pickDateTime { sel -> toLocal = sel; btnTo.text = getString(R.string.logs_export_to_prefix, fmt(sel)) }
        }
        btnQgis.setOnClickListener {
            // collectFilter runs as an argument before invoke, so the filter is read from the
            // views before dismiss() closes the sheet.
            onExportChosen?.invoke(ExportChoice.QGIS_TXT, collectFilter()); dismiss()
        }
        btnAll.setOnClickListener {
            onExportChosen?.invoke(ExportChoice.ALL_NDJSON, collectFilter()); dismiss()
        }

        // Aplica tu color amarillo una vez (y mantenlo tras el tema)
        val yellow = Color.parseColor("#FFD200")
        val darkYellow = Color.parseColor("#E6B800")
        val black = Color.parseColor("#000000") // para contraste total

        // The tints are set after the buttons are built with the Material style, so these colours
        // replace the theme's. The ripple is the darker yellow so a press still shows on the
        // yellow background.
        listOf(btnFrom, btnTo, btnQgis, btnAll).forEach {
            hardTint(it, bg = yellow, fg = black, ripple = darkYellow)
        }
        return root
    }

    // Fija colores de fondo, texto y ripple del botón
    private fun hardTint(btn: MaterialButton, @ColorInt bg: Int, @ColorInt fg: Int, @ColorInt ripple: Int) {
        btn.setBackgroundTintList(ColorStateList.valueOf(bg))
        btn.setTextColor(fg)
        btn.rippleColor = ColorStateList.valueOf(ripple)
    }

    private fun pickDateTime(cb: (LocalDateTime) -> Unit) {
        val now = LocalDateTime.now()
        // DatePickerDialog counts months from 0, hence monthValue - 1 going in and m + 1 coming
        // out. For example, picking March gives m = 2, which is stored as month 3. The time picker
        // opens after a date is chosen, defaults to the current time, uses a 24-hour clock, and
        // leaves seconds at zero.
        DatePickerDialog(requireContext(), { _, y, m, d ->
            TimePickerDialog(requireContext(), { _, h, min ->
                val sel = LocalDateTime.of(y, m + 1, d, h, min)
                cb(sel)
            }, now.hour, now.minute, true).show()
        }, now.year, now.monthValue - 1, now.dayOfMonth).show()
    }

    private fun collectFilter(): DeviceLogExportFilter {
        // Commas, semicolons and spaces all split the text, and tokens that are not integers are
        // dropped. For example, "3, 7;x 7" yields the tokens "3", "", "7", "x", "7", which become
        // {3, 7}. Empty text gives an empty set.
        val divers = etDivers.text?.toString()?.split(',',';',' ')
            ?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()
        // Each bound is read as a wall-clock time in the device's current zone and converted to an
        // Instant, so the same typed time gives a different instant on a device in another zone.
        return DeviceLogExportFilter(
            fromUtc = fromLocal?.atZone(ZoneId.systemDefault())?.toInstant(),
            toUtc   = toLocal?.atZone(ZoneId.systemDefault())?.toInstant(),
            diverIds = divers
        )
    }

    /**
     * The seconds always show as 00 because the pickers never set them.
     */
    private fun fmt(ldt: LocalDateTime): String =
        ldt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}
