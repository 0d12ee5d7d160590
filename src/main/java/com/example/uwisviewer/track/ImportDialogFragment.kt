/*
 * Lets the user pick a GPX or GeoJSON document, parse it with TrackImport, store it in
 * ImportedTracksStore, then brings MainActivity forward and broadcasts ACTION_IMPORTS_UPDATED
 * within the app. The picker callback fills pickedUri and pickedName, and the Import button later
 * reads them. The format radio is read twice: at pick time to choose the MIME filter, and at
 * import time to choose the parser.
 */
package com.example.uwisviewer.track

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.MainActivity
import com.example.uwisviewer.R

class ImportDialogFragment : DialogFragment() {

    companion object {
        /**
         * Broadcast action sent after a successful import; the intent is restricted to this app's
         * package.
         */
        const val ACTION_IMPORTS_UPDATED = "com.example.uwisviewer.ACTION_IMPORTS_UPDATED"

        fun newInstance() = ImportDialogFragment()
    }

    enum class Format {
        GPX, GEOJSON;
    }

    /**
     * Null until the picker returns a document; Import refuses to run while it is null.
     */
    private var pickedUri: Uri? = null
    private var txtPickedView: TextView? = null
    private var pickedName: String = ""

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires; a cancelled pick delivers null and changes nothing.
     */
    private val pickFile: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            pickedUri = uri
            // 永続権限を試行（失敗してもそのまま進める）
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            // 表示名
            pickedName = DocumentFile.fromSingleUri(requireContext(), uri)
                ?.name
                ?: uri.lastPathSegment
                        ?: "import"
            txtPickedView?.text = pickedName
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        // Taps outside the dialog do not dismiss it.
        d.setCanceledOnTouchOutside(false)
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dialog_import, container, false)

        val rg = v.findViewById<RadioGroup>(R.id.rgFormat)
        val rGpx = v.findViewById<RadioButton>(R.id.radioGpx)
        val rGeo = v.findViewById<RadioButton>(R.id.radioGeoJson)
        val btnPick = v.findViewById<Button>(R.id.btnPick)
        val btnCancel = v.findViewById<Button>(R.id.btnCancel)
        val btnImport = v.findViewById<Button>(R.id.btnImport)

        btnPick.setOnClickListener {
            // The MIME filter follows the format checked when Pick is pressed; changing the format
            // afterwards does not re-pick, and the parser follows the format checked when Import
            // is pressed.
            val mimes = if (rGpx.isChecked) {
                arrayOf("application/gpx+xml", "application/octet-stream", "text/xml")
            } else {
                arrayOf("application/geo+json", "application/json", "application/octet-stream")
            }
            pickFile.launch(mimes)
        }

        // Assigned before any click can occur, so the picker callback can show the chosen name
        // here.
        txtPickedView = v.findViewById(R.id.txtPicked)
        btnCancel.setOnClickListener { dismissAllowingStateLoss() }

        btnImport.setOnClickListener {
            val uri = pickedUri ?: run {
                Toast.makeText(requireContext(), getString(R.string.import_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val fmt = if (rGpx.isChecked) Format.GPX else Format.GEOJSON

            // Any Throwable from parsing, storing, starting the activity or broadcasting shows the
            // error toast and leaves the dialog open; if the failure comes after upsert, the track
            // is already stored.
            try {
                val cr = requireContext().contentResolver
                val name = pickedName.ifBlank { "import" }
                val item = when (fmt) {
                    Format.GPX -> TrackImport.parseGpx(cr, uri, name)
                    Format.GEOJSON -> TrackImport.parseGeoJson(cr, uri, name)
                }
                // Replaces any stored track with the same id rather than adding a duplicate.
                ImportedTracksStore.upsert(item)

                // 前面化（既存Activityを再利用して描画指示）
                val launch = Intent(requireContext(), MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("EXTRA_RENDER_IMPORTS", true)
                startActivity(launch)

                // マップ描画側へ通知
                requireContext().sendBroadcast(
                    Intent(ACTION_IMPORTS_UPDATED).setPackage(requireContext().packageName)
                )

                Toast.makeText(requireContext(), getString(R.string.import_ok), Toast.LENGTH_SHORT).show()
                dismissAllowingStateLoss()
            } catch (e: Throwable) {
                Toast.makeText(requireContext(), getString(R.string.import_err), Toast.LENGTH_SHORT).show()
            }
        }

        return v
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, once the dialog window exists, to stretch the dialog to full width.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
