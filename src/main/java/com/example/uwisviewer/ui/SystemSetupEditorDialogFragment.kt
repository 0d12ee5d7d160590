package com.example.uwisviewer.ui

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class SystemSetupEditorDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        TODO("Setup editors: system setup editor, general setup, diver setups, message setups")
    }
}
