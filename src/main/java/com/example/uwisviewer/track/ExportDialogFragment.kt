/*
 * Shows an export dialog in which the user picks an output format and ticks the divers of one
 * recorded session to include. The session id travels in the fragment arguments, but the confirm
 * callback sits in a plain field. newInstance sets that field; after recreation, a hosting
 * LogsActivity fills it. onCreateView builds one checkbox per diver from TrackLogger's snapshot.
 * The OK button then hands the chosen format and the ticked divers to the callback.
 */
package com.example.uwisviewer.track

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.R

/**
 * Ein einfacher Export-Dialog mit Checklisten-Unterstützung für Taucher.
 * Zeigt vorhandene Taucher (ID, optional Alias) als CheckBoxen an.
 */
class ExportDialogFragment : DialogFragment() {

    enum class Format { KML, GPX, CSV, GEOJSON }

    /**
     * This field is not stored in the arguments Bundle, so it is lost when the system recreates
     * the fragment. onCreate refills it only when the host is a LogsActivity.
     */
    private var onConfirmCb: ((Format, Set<DiverKey>) -> Unit)? = null
    private var sessionId: SessionId? = null
    /**
     * Each checkbox is paired with its diver in sorted order, so the OK handler can map checked
     * boxes back to DiverKeys.
     */
    private val checks = mutableListOf<Pair<DiverKey, CheckBox>>()

    companion object {
        private const val ARG_SESSION_ID = "arg_session_id"

        fun newInstance(
            sessionId: SessionId?,
            onConfirm: (Format, Set<DiverKey>) -> Unit
        ): ExportDialogFragment {
            val f = ExportDialogFragment()
            f.onConfirmCb = onConfirm
            val args = Bundle()
            // Null → -1L
            args.putLong(ARG_SESSION_ID, sessionId?.id ?: -1L)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (e.g. rotation): the choice goes to the Logs screen that hosts it now
        if (onConfirmCb == null) (activity as? LogsActivity)?.let { onConfirmCb = LogsActivityTrackExportHandler(it) }
        // A missing value, -1, or any id of zero or below becomes no session, and the diver list
        // then stays empty.
        val raw = arguments?.getLong(ARG_SESSION_ID, -1L) ?: -1L
        sessionId = if (raw > 0L) SessionId(raw) else null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dialog_export, container, false)

        val rGpx      = v.findViewById<RadioButton>(R.id.radioGpx)
        val rCsv      = v.findViewById<RadioButton>(R.id.radioCsv)
        val rGeoJson  = v.findViewById<RadioButton>(R.id.radioGeoJson)
        val txtEmpty  = v.findViewById<TextView>(R.id.txtEmpty)
        val container = v.findViewById<LinearLayout>(R.id.containerDivers)

        // Die Taucherliste stammt aus dem Snapshot der Session.
        // Ohne sessionId bleibt die Liste leer.
        val divers: Set<DiverKey> = sessionId?.let { sid ->
            TrackLogger.snapshot()[sid]?.second?.keys ?: emptySet()
        } ?: emptySet()

        // Divers are ordered by id, then by alias, so 3/"B", 1/"", 3/"A" shows as 1, 3/"A", 3/"B".
        val list = divers.sortedWith(compareBy({ it.id }, { it.alias }))

        if (list.isEmpty()) {
            txtEmpty.visibility = View.VISIBLE
        } else {
            txtEmpty.visibility = View.GONE
            list.forEach { dk ->
                val row = inflater.inflate(R.layout.item_export_checkbox, container, false)
                val chk = row.findViewById<CheckBox>(R.id.chk)
                chk.text = if (dk.alias.isNotBlank())
                    getString(R.string.diver_title_format, dk.id, dk.alias)
                else
                    getString(R.string.diver_title_no_alias_format, dk.id)
                // Every diver starts ticked, so confirming without changes selects all of them.
                chk.isChecked = true
                container.addView(row)
                checks += dk to chk
            }
        }

        v.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        v.findViewById<Button>(R.id.btnOk).setOnClickListener {
            // GeoJSON is checked before GPX and CSV. If none of those three is checked, the format
            // falls back to KML.
            val format = when {
                rGeoJson.isChecked -> Format.GEOJSON
                rGpx.isChecked     -> Format.GPX
                rCsv.isChecked     -> Format.CSV
                else               -> Format.KML
            }
            val selectedDivers = checks.filter { it.second.isChecked }.map { it.first }.toSet()
            // An empty selection, including a session without divers, keeps the dialog open and
            // only shows a toast.
            if (selectedDivers.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.export_select_at_least_one_diver), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // With no callback set, for example after recreation under a host other than
            // LogsActivity, the dialog closes and the choice is dropped.
            onConfirmCb?.invoke(format, selectedDivers)
            dismiss()
        }

        return v
    }
}
