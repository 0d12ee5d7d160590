/*
 * Displays the app's license state and lets the user install a license, either from a scanned QR
 * code or from pasted JSON, request a license by QR image or email, and check for updates. The QR
 * scan launcher is registered in onCreate, and the views are bound in onViewCreated before
 * anything reads them. Both install paths call LicenseManager.install and show a toast. On success
 * they refresh the days-left label and send the UWIS_LICENSE_CHANGED action to
 * UwisForegroundService. The two request buttons build the same LicenseRequest payload from the
 * email, order and plan inputs.
 */
package com.example.uwisviewer.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.example.uwisviewer.R
import com.example.uwisviewer.license.LicenseManager
import com.example.uwisviewer.license.LicenseRequest
import com.example.uwisviewer.net.UwisForegroundService
import com.example.uwisviewer.update.AppUpdater
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanOptions
import com.talririo.shared.qr.QrScanHelper

class LicenseFragment : Fragment() {
    /**
     * Created in onCreate because activity result launchers have to be registered before the
     * fragment reaches STARTED. The scan button only launches it.
     */
    private lateinit var scanLauncher: ActivityResultLauncher<ScanOptions>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback gets the scanned text. runCatching turns any exception from install into a
        // logged failure, so a crash counts the same as an invalid license.
        scanLauncher = QrScanHelper.register(this) { text ->
            val ok = runCatching { LicenseManager.install(requireContext(), text) }
                .onFailure { t -> Log.e("UWIS-LIC", "QR install crashed", t) }
                .getOrElse { false }
            Toast.makeText(
                requireContext(),
                if (ok) R.string.license_installed else R.string.license_invalid,
                Toast.LENGTH_LONG
            ).show()
            // Runs whether or not the install succeeded, so the label always shows what
            // LicenseManager currently reports.
            refreshLicenseUi()
            if (ok) {
                // The application context is used so the service start does not depend on this
                // fragment's Activity. ContextCompat picks startForegroundService or startService
                // according to the API level.
                val appCtx = requireContext().applicationContext
                val intent = Intent(requireContext(), UwisForegroundService::class.java)
                    .setAction("UWIS_LICENSE_CHANGED")
                ContextCompat.startForegroundService(appCtx, intent)
            }
        }
    }

    /**
     * All of these are lateinit and assigned in onViewCreated. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvDeviceFp: TextView
    private lateinit var tvDaysLeft: TextView
    private lateinit var btnScanQr: Button
    private lateinit var btnPasteLicense: Button

    private lateinit var etEmail: EditText
    private lateinit var etOrder: EditText
    private lateinit var spPlan: Spinner
    private lateinit var btnShowRequestQr: Button
    private lateinit var btnSendEmail: Button
    private lateinit var ivRequestQr: ImageView
    private lateinit var btnCheckUpdates: Button
    private lateinit var tvAppVersion: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_license, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvDeviceFp     = view.findViewById(R.id.tvDeviceFp)
        tvDaysLeft     = view.findViewById(R.id.tvDaysLeft)
        btnScanQr      = view.findViewById(R.id.btnScanQr)
        btnPasteLicense= view.findViewById(R.id.btnPasteLicense)

        etEmail        = view.findViewById(R.id.etEmail)
        etOrder        = view.findViewById(R.id.etOrder)
        spPlan         = view.findViewById(R.id.spPlan)
        btnShowRequestQr = view.findViewById(R.id.btnShowRequestQr)
        btnSendEmail   = view.findViewById(R.id.btnSendEmail)
        ivRequestQr    = view.findViewById(R.id.ivRequestQr)
        btnCheckUpdates = view.findViewById(R.id.btnCheckUpdates)
        tvAppVersion = view.findViewById(R.id.tvAppVersion)
        // The label is filled once per view creation from the package info.
        tvAppVersion.text = appVersionString()

        // btnClose is looked up as nullable, so a layout without it simply gets no close handler.
        // The button is disabled during the tap to drop repeats and turned back on after 300 ms.
        view.findViewById<ImageButton?>(R.id.btnClose)?.setOnClickListener {
            it.isEnabled = false
            val fm = parentFragmentManager
            val hadBackStack = fm.backStackEntryCount > 0
            // With nothing to pop, or a failed pop, close the whole activity
            val popped = if (hadBackStack) fm.popBackStackImmediate() else false
            if (!popped) requireActivity().finish()
            it.postDelayed({ it.isEnabled = true }, 300)
        }

        // Must run before either request button is pressed, because both read spPlan.selectedItem.
        initPlanSpinner()

        // The fingerprint is set once here. refreshLicenseUi updates only the days-left text.
        tvDeviceFp.text = LicenseManager.deviceFingerprint(requireContext())
        refreshLicenseUi()

        btnScanQr.setOnClickListener {
            QrScanHelper.launch(scanLauncher)
        }

        // Builds the paste dialog on every tap, with a fresh EditText inside a padded, translucent
        // wrapper.
        btnPasteLicense.setOnClickListener {
            val themed = ContextThemeWrapper(
                requireContext(), R.style.ThemeOverlay_UWIS_Dialog
            )

            val et = EditText(themed).apply {
                // The hint shows the field layout that install is expected to receive.
                hint = "{\"id\":\"…\",\"p\":\"UWISViewer\",\"u\":\"…\",\"d\":[…],\"sig\":\"…\"}"
                setTextIsSelectable(true)
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                minLines = 6
                setTextColor(
                    ContextCompat.getColor(themed, R.color.uwis_on_surface)
                )
                setHintTextColor(
                    ContextCompat.getColor(themed, R.color.uwis_on_surface_variant)
                )
            }

            // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px of padding on
            // each side.
            val pad16 = (16 * resources.displayMetrics.density).toInt()
            val container = FrameLayout(themed).apply {
                setPadding(pad16, pad16, pad16, pad16)
                // transparent card background wrapper
                setBackgroundResource(R.drawable.bg_license_translucent)
                // inner text field
                addView(et)
            }

            val dlg = MaterialAlertDialogBuilder(themed)
                .setTitle("Paste license JSON")
                .setView(container)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val txt = et.text?.toString()?.trim().orEmpty()
                    if (txt.isNotEmpty()) {
                        // Any exception from install is treated as an invalid license.
                        val ok = try {
                            LicenseManager.install(requireContext(), txt)
                        } catch (e: Exception) {
                            false
                        }
                        if (ok) {
                            Toast.makeText(
                                requireContext(), R.string.license_installed, Toast.LENGTH_LONG
                            ).show()
                            refreshLicenseUi()

                            // This mirrors the scan path: the service is told the license changed
                            // only after a successful install.
                            val appCtx = requireContext().applicationContext
                            val intent =
                                Intent(requireContext(), UwisForegroundService::class.java)
                                    .setAction("UWIS_LICENSE_CHANGED")
                            ContextCompat.startForegroundService(appCtx, intent)

                        } else {
                            Toast.makeText(
                                requireContext(), R.string.license_invalid, Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                .create()
            // A transparent window background lets the wrapper's translucent drawable show instead
            // of the dialog's default surface. The window exists once create() has returned.
            dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dlg.show()
        }

        btnShowRequestQr.setOnClickListener {
            // The email is required. Returning from the listener keeps the QR image unchanged and
            // shows the error on the field instead.
            val email = etEmail.text.toString().trim()
            if (email.isEmpty()) { etEmail.error = "Email required"; return@setOnClickListener }
            // A blank order becomes null. For example, "   " gives null, while " 12 " is passed on
            // with its spaces.
            val order = etOrder.text.toString().ifBlank { null }
            val preferred = spPlan.selectedItem.toString()
            // The requested formats are fixed for every request, whatever plan is chosen.
            val format = listOf("base","export")

            val payload = LicenseRequest.build(requireContext(), email, order, preferred, format)
            // The bitmap replaces any earlier request QR in the image view.
            ivRequestQr.setImageBitmap(LicenseRequest.toQrBitmap(payload))
            ivRequestQr.contentDescription = "License request QR"
            Toast.makeText(requireContext(), "License request QR generated", Toast.LENGTH_SHORT).show()
        }

        // Builds the same payload as the QR button, but hands it to an email intent wrapped in a
        // chooser.
        btnSendEmail.setOnClickListener {
            val email = etEmail.text.toString().trim()
            if (email.isEmpty()) { etEmail.error = "Email required"; return@setOnClickListener }
            val order = etOrder.text.toString().ifBlank { null }
            val preferred = spPlan.selectedItem.toString()
            val format = listOf("base","export")

            val payload = LicenseRequest.build(requireContext(), email, order, preferred, format)
            val intent = LicenseRequest.emailIntent(requireContext(), "licenses@vendor.example", payload)
            try {
                startActivity(Intent.createChooser(intent, "Send license request…"))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), "No email app found", Toast.LENGTH_LONG).show()
            }
        }

        btnCheckUpdates.setOnClickListener {
            // The update check is given the context and receives nothing else from this screen.
            AppUpdater.checkAndUpdate(requireContext())
        }
    }

    /**
     * Returns "v" plus versionName, such as "v1.4" for versionName "1.4". A null versionName gives
     * "v-", and so does any exception from the package lookup.
     */
    private fun appVersionString(): String {
        val pm = requireContext().packageManager
        val pkg = requireContext().packageName
        return try {
            val info =
                if (android.os.Build.VERSION.SDK_INT >= 33)
                    // API 33 and later use the PackageInfoFlags overload. Older levels use the
                    // deprecated int-flag overload.
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
                else @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
            "v" + (info.versionName ?: "-")
        } catch (_: Exception) { "v-" }
    }

    private fun initPlanSpinner() {
        val entries = resources.getStringArray(R.array.plan_entries)

        // If the plan_entries array is empty, a built-in list of three plans is used instead.
        val items = when {
            entries.isNotEmpty() -> entries.toList()
            else                 -> listOf("annual", "trial30", "custom")
        }

        val adapter = object : ArrayAdapter<String>(
            requireContext(),
            R.layout.simple_spinner_item_uwis,
            items
        ) {
            // The text colour is set on every bind, so recycled views from convertView are
            // recoloured as well.
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val tv = super.getView(position, convertView, parent) as TextView
                tv.setTextColor(
                    ContextCompat.getColor(context, R.color.uwis_on_surface)
                )
                return tv
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // Dropdown rows also get the elevated surface background, not only the text
                // colour.
                val tv = super.getDropDownView(position, convertView, parent) as TextView
                tv.setTextColor(
                    ContextCompat.getColor(context, R.color.uwis_on_surface)
                )
                tv.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.uwis_surface_elev)
                )
                return tv
            }
        }

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_uwis)
        spPlan.adapter = adapter
        // Selecting the first entry means selectedItem is non-null while the list has items.
        spPlan.setSelection(0)
    }

    /**
     * Reads the remaining days from LicenseManager and formats them into the license_valid_for
     * string.
     */
    private fun refreshLicenseUi() {
        val days = LicenseManager.daysLeft(requireContext())
        tvDaysLeft.text = getString(R.string.license_valid_for, days)
    }
}
