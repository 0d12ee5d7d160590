/*
 * Shows a dialog listing the stored diver setups, one row per diver with the unit serial and a
 * name line read from its payload. Tapping a row or adding a diver opens the edit dialog. The list
 * is rebuilt from SetupStore when the dialog is created, on resume, and whenever the edit dialog
 * posts its result.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.SetupStore

class DiverSetupsListDialogFragment : DialogFragment() {

    data class DiverRow(
        val diverId: Int,
        val unitSerial: String,
        val subtitle: String // firstName lastName (alias)
    )

    /**
     * Assigned in onCreateDialog before the first refresh, so refresh must not run earlier or the
     * lateinit access throws.
     */
    private lateinit var adapter: DiverRowAdapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_diver_setups_list, null, false)

        // reload the list whenever a diver setup was edited
        parentFragmentManager.setFragmentResultListener(DiverSetupEditDialogFragment.RESULT_KEY, this) { _, _ ->
            refresh()
        }

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        val rv = view.findViewById<RecyclerView>(R.id.rvDivers)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // The callback receives the diver id of the tapped row.
        adapter = DiverRowAdapter { diverId ->
            // open edit
            DiverSetupEditDialogFragment.newInstance(diverId).show(parentFragmentManager, "diverEdit")
        }
        rv.adapter = adapter

        view.findViewById<Button>(R.id.btnAddNewDiver).setOnClickListener {
            val nextId = SetupStore.nextDiverId(requireContext())
            // Only ids 1 to 100 are accepted; any other value shows a toast and saves nothing.
            if (nextId in 1..100) {
                // create a default payload immediately
                val payload = DiverSetupCodec.createDefaultPayload(nextId)
                // Saving before refresh makes the new diver's row appear behind the editor that
                // opens next.
                SetupStore.saveDiverPayload(requireContext(), nextId, payload)
                refresh()
                // open editor for new diver
                DiverSetupEditDialogFragment.newInstance(nextId).show(parentFragmentManager, "diverEdit")
            } else {
                Toast.makeText(requireContext(), getString(R.string.diver_limit_reached), Toast.LENGTH_SHORT).show()
            }
        }

        refresh()

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
    }

    /**
     * Picks up store changes made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val divers = SetupStore.loadDiverPayloads(requireContext())
        val rows = divers.map { (id, payload) ->
            val serial = DiverSetupCodec.readUnitSerial(payload) ?: getString(R.string.value_undefined)
            val first = DiverSetupCodec.readFirstName(payload).orEmpty()
            val last = DiverSetupCodec.readLastName(payload).orEmpty()
            val alias = DiverSetupCodec.readAlias(payload).orEmpty()
            val subtitle = buildString {
                // Trim drops the joining space when one name is empty, so first "Ana" and last ""
                // give "Ana".
                val fullName = (first + " " + last).trim()
                if (fullName.isNotEmpty()) append(fullName)
                if (alias.isNotEmpty()) {
                    // For example, "Ana", "Lee" and alias "Ace" give "Ana Lee (Ace)", while an
                    // alias alone gives "(Ace)".
                    if (isNotEmpty()) append(" ")
                    append("($alias)")
                }
            }.ifEmpty { getString(R.string.value_undefined) }

            DiverRow(diverId = id, unitSerial = serial, subtitle = subtitle)
        }
        adapter.submit(rows)
    }
}
