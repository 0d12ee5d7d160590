/*
 * Edits one diver's stored setup record, which is a byte payload read through SetupStore and
 * decoded field by field with DiverSetupCodec. onCreateDialog builds the buddy spinner before
 * loading the payload, because loading selects the saved buddy by searching the spinner's options.
 * Saving writes the trimmed fields back into the stored payload, or into a fresh default one, and
 * stores the buddy choice separately. Both saving and removing post an empty result under
 * RESULT_KEY to the parent fragment manager and then dismiss the dialog.
 */
package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.example.uwisviewer.R
import com.example.uwisviewer.wire.DiverSetupCodec
import com.example.uwisviewer.wire.SetupStore

class DiverSetupEditDialogFragment : DialogFragment() {

    /**
     * ArrayAdapter shows each item's toString in the spinner rows, so overriding it makes the
     * label visible while the id stays attached for lookup and saving.
     */
    private data class BuddyOption(val id: Int, val label: String) {
        override fun toString(): String = label
    }

    companion object {
        private const val ARG_DIVER_ID = "diver_id"

        /**
         * The result bundle is always empty, so listeners learn only that something changed and
         * must reload from storage themselves.
         */
        const val RESULT_KEY = "diver_setup_changed"

        /**
         * The diver id goes into the fragment arguments so it survives fragment recreation, and
         * requireArguments in this class throws if the dialog was built some other way.
         */
        fun newInstance(diverId: Int): DiverSetupEditDialogFragment {
            return DiverSetupEditDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_DIVER_ID, diverId)
                }
            }
        }
    }

    private lateinit var tvDiverId: TextView
    private lateinit var etUnitSerial: EditText
    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var etAlias: EditText
    private lateinit var spDiveBuddy: Spinner

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The root is null because AlertDialog attaches the view itself through setView.
        val view: View = layoutInflater.inflate(R.layout.dialog_diver_setup_edit, null, false)

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        etUnitSerial = view.findViewById(R.id.etUnitSerial)
        etFirstName = view.findViewById(R.id.etFirstName)
        etLastName = view.findViewById(R.id.etLastName)
        etAlias = view.findViewById(R.id.etAlias)
        spDiveBuddy = view.findViewById(R.id.spDiveBuddy)
        tvDiverId = view.findViewById(R.id.tvDiverId)

        val diverId = requireArguments().getInt(ARG_DIVER_ID)
        tvDiverId.text = getString(R.string.diver_id_label, diverId)

        view.findViewById<Button>(R.id.btnLoadFromStorage).setOnClickListener {
            loadFromStorage(diverId)
        }

        view.findViewById<Button>(R.id.btnSaveToStorage).setOnClickListener {
            saveToStorage(diverId)
        }

        view.findViewById<Button>(R.id.btnRemoveDiver).setOnClickListener {
            confirmRemove(diverId)
        }

        // The spinner must be filled first; otherwise loadFromStorage finds no options and cannot
        // restore the saved buddy.
        setupDiveBuddySpinner(diverId)
        loadFromStorage(diverId)

        return AlertDialog.Builder(requireContext())
            .setView(view)
            .create()
    }

    // Loaded once per dialog: coming back to it keeps the user's edits and buddy choice
    private var loaded = false

    /**
     * onCreateDialog has already loaded once, so the first resume rebuilds the spinner and reloads
     * a second time, and the loaded flag makes every later resume skip both steps.
     */
    override fun onResume() {
        super.onResume()
        if (loaded) return
        loaded = true

        val diverId = requireArguments().getInt(ARG_DIVER_ID)
        setupDiveBuddySpinner(diverId)
        loadFromStorage(diverId)
    }

    private fun setupDiveBuddySpinner(currentDiverId: Int) {
        // Every stored diver except the one being edited becomes a buddy option, so a diver can
        // never pick themselves.
        val payloads = SetupStore.loadDiverPayloads(requireContext())

        val options = mutableListOf<BuddyOption>()

        // Option id 0 stands for "no buddy" and always sits at position 0, ahead of all stored
        // divers.
        options.add(
            BuddyOption(
                id = 0,
                label = getString(R.string.no_dive_buddy)
            )
        )

        for ((id, payload) in payloads) {
            if (id == currentDiverId) continue

            val firstName = DiverSetupCodec.readFirstName(payload).orEmpty()
            val lastName = DiverSetupCodec.readLastName(payload).orEmpty()
            // Trimming drops the joining space: first name "Ann" with an empty last name gives
            // "Ann", while two empty names give an empty string and fall back to the numbered
            // label.
            val fullName = "$firstName $lastName".trim()

            val label = fullName.ifEmpty {
                getString(R.string.diver_number_only, id)
            }

            options.add(
                BuddyOption(
                    id = id,
                    label = label
                )
            )
        }

        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            options
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        spDiveBuddy.adapter = adapter
    }

    private fun loadFromStorage(diverId: Int) {
        val payload = SetupStore.loadDiverPayload(requireContext(), diverId)

        // Payloads shorter than a full diver record are treated as missing
        if (payload == null || payload.size < DiverSetupCodec.DS_LEN) {
            // Returning here leaves the fields and the spinner as they were, so a new diver opens
            // with empty fields.
            Toast.makeText(requireContext(), getString(R.string.diver_payload_missing), Toast.LENGTH_SHORT).show()
            return
        }

        etUnitSerial.setText(DiverSetupCodec.readUnitSerial(payload).orEmpty())
        etFirstName.setText(DiverSetupCodec.readFirstName(payload).orEmpty())
        etLastName.setText(DiverSetupCodec.readLastName(payload).orEmpty())
        etAlias.setText(DiverSetupCodec.readAlias(payload).orEmpty())

        val selectedBuddyId = DiverSetupCodec.readDiveBuddyId(payload)
        val adapter = spDiveBuddy.adapter

        // The search matches on option id, not position; if the saved buddy id has no option, for
        // example because it equals this diver's own id, the spinner keeps its current selection.
        var selectedIndex = -1
        for (i in 0 until adapter.count) {
            val option = adapter.getItem(i) as? BuddyOption ?: continue
            if (option.id == selectedBuddyId) {
                selectedIndex = i
                break
            }
        }

        if (selectedIndex >= 0) {
            spDiveBuddy.setSelection(selectedIndex)
        }
    }

    private fun saveToStorage(diverId: Int) {
        val unitSerial = etUnitSerial.text?.toString()?.trim().orEmpty()
        val firstName = etFirstName.text?.toString()?.trim().orEmpty()
        val lastName = etLastName.text?.toString()?.trim().orEmpty()
        val alias = etAlias.text?.toString()?.trim().orEmpty()

        // The fields are trimmed before the check, so a field that holds only spaces counts as
        // missing and nothing is saved.
        if (unitSerial.isEmpty() || firstName.isEmpty() || lastName.isEmpty() || alias.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.required_fields_missing), Toast.LENGTH_SHORT).show()
            return
        }

        // Reusing the stored payload keeps any bytes this dialog does not edit, and the codec's
        // default payload is used only when nothing is stored.
        val basePayload = SetupStore.loadDiverPayload(requireContext(), diverId)
            ?: DiverSetupCodec.createDefaultPayload(diverId)

        // The id is written even into a reused payload, so the saved record always carries the id
        // it is stored under.
        DiverSetupCodec.writeDiverId(basePayload, diverId)
        DiverSetupCodec.writeUnitSerial(basePayload, unitSerial)
        DiverSetupCodec.writeFirstName(basePayload, firstName)
        DiverSetupCodec.writeLastName(basePayload, lastName)
        DiverSetupCodec.writeAlias(basePayload, alias)

        val selectedBuddy = spDiveBuddy.selectedItem as? BuddyOption
        // Having no selection saves the same value as choosing the "no buddy" option.
        val selectedBuddyId = selectedBuddy?.id ?: 0

        // The buddy choice is not written into the payload here; it is passed to SetupStore
        // through its own call after the payload is saved.
        SetupStore.saveDiverPayload(requireContext(), diverId, basePayload)
        SetupStore.setDiveBuddyPair(requireContext(), diverId, selectedBuddyId)

        // The result goes to the parent fragment manager, so only a listener registered there for
        // RESULT_KEY is told to refresh.
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())

        Toast.makeText(
            requireContext(),
            getString(R.string.saved_to_storage_ok),
            Toast.LENGTH_SHORT
        ).show()
        dismiss()
    }

    private fun confirmRemove(diverId: Int) {
        // Removal and renumbering happen only when the user presses OK; Cancel just closes the
        // confirmation and leaves this dialog open.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.confirm_remove_diver, diverId))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                SetupStore.removeAndRenumberDivers(requireContext(), diverId)

                parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())
                Toast.makeText(requireContext(), getString(R.string.diver_removed), Toast.LENGTH_SHORT).show()
                dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
