/*
 * Shows a modal dialog in which the user picks one alarm and either specific divers or all divers,
 * then asks the host to send it. The alarm and diver lists and the send itself come from a host,
 * which is the parent fragment or else the activity and must implement Callbacks. onCreateDialog
 * reads both lists once when the dialog is built and wires the spinner, the "all divers" switch
 * and a checkable list to the Send button. DiversAdapter keeps the checked diver ids, which the
 * Send handler reads.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import java.io.Serializable

/**
 * Modal dialog to send a request-alarm to one or more divers.
 * UI only; data and the actual send are provided by the host (parent fragment or activity) via Callbacks.
 */
class SendAlarmDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "SendAlarmDialog"
        fun newInstance() = SendAlarmDialogFragment()
    }

    // --- Types owned by the dialog ---
    data class AlarmUi(val id: Int, val title: String, val description: String?) : Serializable {
        override fun toString(): String = if (description.isNullOrBlank()) title else "$title — $description"
    }
    data class DiverUi(val id: Int, val name: String) : Serializable

    // --- Parent integration ---
    interface Callbacks {
        val activeAlarms: List<AlarmUi>
        val activeDivers: List<DiverUi>
        fun sendRequestAlarm(alarmId: Int, recipients: List<Int>, allDivers: Boolean): Result<Unit>
    }

    /**
     * The parent fragment is checked before the activity; because this is lazy, the exception is
     * thrown on first access in onCreateDialog, not when the fragment is created.
     */
    private val host: Callbacks by lazy {
        when {
            parentFragment is Callbacks -> parentFragment as Callbacks
            activity is Callbacks -> activity as Callbacks
            else -> throw IllegalStateException("Host must implement SendAlarmDialogFragment.Callbacks")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // The root is null because the view is later handed to the AlertDialog through setView
        // rather than attached to a parent here.
        val view = layoutInflater.inflate(R.layout.dialog_send_alarm, null)

        val spinnerAlarm = view.findViewById<Spinner>(R.id.spnAlarm)
        val rvDivers = view.findViewById<RecyclerView>(R.id.rvDivers)
        val switchAll = view.findViewById<CompoundButton>(R.id.swAllDivers)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val btnSend = view.findViewById<Button>(R.id.btnSend)

        // Fetch data from host at open-time
        val alarms = host.activeAlarms
        val divers = host.activeDivers

        // With no alarms, Send is disabled, so the dialog can only be cancelled.
        if (alarms.isEmpty()) {
            Toast.makeText(ctx, "No alarms available. Run setup first.", Toast.LENGTH_LONG).show()
            btnSend.isEnabled = false
        }
        // No listener is attached yet, so setting isChecked fires nothing; the dimming and
        // disabling must be applied by hand to match the listener's behaviour.
        if (divers.isEmpty()) {
            switchAll.isChecked = true
            rvDivers.alpha = 0.45f
            rvDivers.isEnabled = false
        }

        // Spinner with alarms (custom dropdown layout)
        spinnerAlarm.adapter = ArrayAdapter(
            ctx,
            R.layout.simple_spinner_item_uwis,     // collapsed view
            alarms                                 // uses toString() in collapsed view
        ).apply {
            setDropDownViewResource(R.layout.simple_spinner_dropdown_item_uwis) // dropdown rows
        }
        if (alarms.isNotEmpty()) spinnerAlarm.setSelection(0)

        // Divers: simple checkable list
        val adapter = DiversAdapter(divers)
        rvDivers.layoutManager = LinearLayoutManager(ctx)
        rvDivers.adapter = adapter
        // Turning "all" on also clears any checked divers, so an earlier selection cannot come
        // back if the switch is turned off again.
        switchAll.setOnCheckedChangeListener { _, isChecked ->
            rvDivers.alpha = if (isChecked) 0.45f else 1f
            rvDivers.isEnabled = !isChecked
            if (isChecked) adapter.clearSelection()
        }

        // Build the dialog
        val dialog = AlertDialog.Builder(ctx)
            .setView(view)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }

        // The checks run in order: alarms present, then a valid recipient choice, then the send;
        // each failed check shows a toast and leaves the dialog open.
        btnSend.setOnClickListener {
            if (alarms.isEmpty()) {
                Toast.makeText(ctx, "No alarms available. Run setup first.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // coerceIn keeps the index valid; for example, a selectedItemPosition of -1 (nothing
            // selected) becomes 0, the first alarm.
            val alarmId = alarms[spinnerAlarm.selectedItemPosition.coerceIn(0, alarms.lastIndex)].id
            val all = switchAll.isChecked
            // When "all" is on, the recipient list is empty and the allDivers flag carries the
            // meaning.
            val recipients = if (all) emptyList() else adapter.selectedIds()

            if (!all && recipients.isEmpty()) {
                Toast.makeText(
                    ctx,
                    "Select at least one diver or enable “Send to all divers”.",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // The host call runs synchronously on the click, and its Result alone decides whether
            // the dialog closes.
            val res = host.sendRequestAlarm(alarmId, recipients, all)
            res.onSuccess {
                Toast.makeText(ctx, "Message sent.", Toast.LENGTH_SHORT).show()
                // The dialog is dismissed only on success; after a failure it stays open so the
                // user can retry.
                dialog.dismiss()
            }.onFailure { ex ->
                val msg = ex.message
                // Authentication failure is recognised only by an exact exception message of
                // "AUTH_REQUIRED"; any other message, or null, falls through to the generic text.
                if (msg == "AUTH_REQUIRED") {
                    Toast.makeText(ctx, "Authentication required to send alarm", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(ctx, "Failed to send: ${msg ?: "Unknown error"}", Toast.LENGTH_LONG).show()
                }
            }
        }

        return dialog
    }

    // ---------- Simple checkable diver list ----------
    private class DiversAdapter(private val items: List<DiverUi>) :
        RecyclerView.Adapter<DiversAdapter.VH>() {

        /**
         * Holds diver ids, not list positions, so a selection stays tied to the diver however rows
         * are rebound.
         */
        private val selected = mutableSetOf<Int>()

        /**
         * mutableSetOf keeps insertion order, so ids come back in the order they were checked.
         */
        fun selectedIds(): List<Int> = selected.toList()

        fun clearSelection() {
            if (selected.isEmpty()) return
            // The ids are copied before clearing because they are still needed to find which rows
            // to refresh.
            val changed = selected.toList()
            selected.clear()
            changed.forEach { id ->
                val index = items.indexOfFirst { it.id == id }
                // Only rows whose checkbox was on are redrawn; an id not found in items yields -1
                // and is skipped.
                if (index != -1) notifyItemChanged(index)
            }
        }

        class VH(val cb: CheckBox) : RecyclerView.ViewHolder(cb)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val cb = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_diver_checkable, parent, false) as CheckBox
            return VH(cb)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val d = items[position]
            holder.cb.text = d.name
            // The recycled checkbox may still hold the previous row's listener; without removing
            // it, setting isChecked would add or remove that other diver's id.
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.isChecked = selected.contains(d.id)
            // The lambda captures this row's diver, so each toggle updates only that diver's id.
            holder.cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) selected.add(d.id) else selected.remove(d.id)
            }
        }

        override fun getItemCount() = items.size
    }
}
