/*
 * Shows a dialog of buttons. Three open further editors; the rest send a request to
 * UwisForegroundService, mostly as an intent action. While the dialog is resumed, a receiver takes
 * UWIS_STATUS broadcasts and shows the dive state and setup results they carry.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.R
import com.example.uwisviewer.databinding.DialogSystemSetupEditorBinding
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.wire.PacketRouter
import com.example.uwisviewer.wire.SetupStore

/** Opens the setup editors and asks the buoy for setups, setup upload and start or end of dive. */
class SystemSetupEditorDialogFragment : DialogFragment() {

    /**
     * Set in onCreateDialog. The receiver uses it, and the receiver is registered only in
     * onResume, after the dialog was created.
     */
    private lateinit var b: DialogSystemSetupEditorBinding

    // DIVE_STATUS lines go to the dive status, SETUP_* lines to the last result
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val s = intent?.getStringExtra("status") ?: return
            when {
                // "DIVE_STATUS: started" shows as "started", the text after the first colon,
                // trimmed. Lines with any other prefix are ignored.
                s.startsWith("DIVE_STATUS") -> b.tvDiveStatus.text = s.substringAfter(':').trim()
                s.startsWith("SETUP_") -> b.tvLastResult.text = s
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        b = DialogSystemSetupEditorBinding.inflate(layoutInflater)
        b.btnEditDiverSetups.setOnClickListener {
            DiverSetupsListDialogFragment().show(parentFragmentManager, "diverSetups")
        }
        b.btnEditGeneralSetups.setOnClickListener {
            GeneralSetupEditDialogFragment().show(parentFragmentManager, "generalSetupEdit")
        }
        b.btnEditMessageSetups.setOnClickListener { showMessageSetups() }
        // Setup requests go through the service's requestSetup helper; the other buttons send a
        // bare action.
        b.btnRequestSetups.setOnClickListener { UwisForegroundService.requestSetup(requireContext()) }
        b.btnSendSetups.setOnClickListener { startService(UwisForegroundService.ACTION_SEND_SETUPS) }
        b.btnRequestStartDive.setOnClickListener { startService(UwisForegroundService.ACTION_START_DIVE) }
        b.btnRequestEndDive.setOnClickListener { startService(UwisForegroundService.ACTION_END_DIVE) }
        return AlertDialog.Builder(requireContext())
            .setView(b.root)
            .create()
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED admits only broadcasts from this app; onPause undoes the
        // registration.
        ContextCompat.registerReceiver(
            requireContext(), statusReceiver, IntentFilter("UWIS_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Sent on every resume, right after the receiver is in place to hear any answer.
        startService("UWIS_QUERY_STATUS")
    }

    override fun onPause() {
        super.onPause()
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        runCatching { requireContext().unregisterReceiver(statusReceiver) }
    }

    private fun startService(action: String) {
        requireContext().startService(Intent(requireContext(), UwisForegroundService::class.java).setAction(action))
    }

    // The stored message (alarm) setups, read only
    private fun showMessageSetups() {
        // One line per stored alarm payload, decoded by PacketRouter.decodeAlarmSetup. A missing
        // alias or description shows empty, a missing priority shows 0, and the ack text appears
        // only when acknowledgement is required.
        val lines = SetupStore.loadAlarmPayloads(requireContext()).map { (_, payload) ->
            val a = PacketRouter.decodeAlarmSetup(payload)
            getString(
                R.string.message_setup_line, a.alarmId, a.alias.orEmpty(), a.priority ?: 0,
                if (a.requiresAck) getString(R.string.message_setup_ack) else "", a.description.orEmpty()
            )
        }
        // No stored setups give an empty join, which is replaced by the none message.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.message_setups_title)
            .setMessage(lines.joinToString("\n\n").ifEmpty { getString(R.string.message_setups_none) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
