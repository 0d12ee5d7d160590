/*
 * Builds a modal form for adding or editing one UserMark. onCreateDialog reads the fragment
 * arguments and prefers the values of a mark already held in UserMarksStore. It fills the EditText
 * fields and wires the buttons. The dialog never writes to the store itself: Save validates the
 * input, builds a new UserMark and hands it to the Listener, and Delete passes only the id. The
 * two newInstance factories set the argument keys that onCreateDialog reads: one takes coordinates
 * for a new mark, the other an id for a stored one.
 */
package com.example.uwisviewer.marks

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.example.uwisviewer.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/**
 * DialogFragment for creating or editing a marker. If the [UserMark] exists in
 * [UserMarksStore], uses it; otherwise the lon/lat arguments.
 */
class UserMarkDialogFragment : DialogFragment() {

    /**
     * Implemented by the host; onSave always receives a newly built UserMark, and when editing it
     * carries the stored id.
     */
    interface Listener {
        fun onSave(mark: UserMark)
        fun onDelete(id: Int)
    }

    /**
     * The parent fragment wins over the activity; if neither implements Listener, the buttons
     * still close the dialog but nothing is reported.
     */
    private fun getListener(): Listener? {
        val parent = parentFragment as? Listener
        return parent ?: (activity as? Listener)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Bundle.getInt returns 0 for a missing key, so containsKey is what tells the coordinate
        // factory (id null) apart from an edit.
        val id = if (args.containsKey(ARG_ID)) args.getInt(ARG_ID) else null
        // If the id is not in the store, existing is null and values fall back to the arguments;
        // newInstance(id) gave no lon/lat, so they become NaN, the fields stay empty, the add
        // title is used and Save allocates a new id.
        val existing = id?.let { UserMarksStore.get(it) }
        val lonD = existing?.lon ?: args.getDouble(ARG_LON, Double.NaN)
        val latD = existing?.lat ?: args.getDouble(ARG_LAT, Double.NaN)
        val aliasInit = existing?.alias ?: args.getString(ARG_ALIAS, "")
        val descInit = existing?.description ?: args.getString(ARG_DESC, "")
        val depthInit = existing?.depthM ?: args.getDouble(ARG_DEPTH, Double.NaN)

        val content = layoutInflater.inflate(R.layout.dialog_user_mark, null, false)
        val lonEd = content.findViewById<EditText>(R.id.edtLon)
        val latEd = content.findViewById<EditText>(R.id.edtLat)
        val aliasEd = content.findViewById<EditText>(R.id.edtAlias)
        val depEd = content.findViewById<EditText>(R.id.edtDepth)
        val descEd = content.findViewById<EditText>(R.id.edtDesc)

        // NaN stands for a missing coordinate; Locale.US forces a '.' separator, so 12.5 is shown
        // as 12.5000000.
        if (!lonD.isNaN() && !lonD.isInfinite()) {
            lonEd.setText(String.format(Locale.US, "%.7f", lonD))
        }
        if (!latD.isNaN() && !latD.isInfinite()) {
            latEd.setText(String.format(Locale.US, "%.7f", latD))
        }
        aliasEd.setText(aliasInit)
        descEd.setText(descInit)
        // Depth is shown with one decimal, e.g. 12.34 becomes 12.3.
        depEd.setText(
            if (depthInit.isNaN() || depthInit.isInfinite()) ""
            else String.format(Locale.US, "%.1f", depthInit)
        )

        val dialogCtx = ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_UWIS_Dialog)
        val dialogInflater = layoutInflater.cloneInContext(dialogCtx)
        // The themed clone of the inflater lets the title pick up the dialog overlay; content is
        // passed only for layout params, since attachToRoot is false.
        val customTitle = dialogInflater.inflate(R.layout.dialog_title_uwis, content as ViewGroup, false) as TextView
        customTitle.text = getString(if (existing != null) R.string.markers_title_edit else R.string.markers_title_add)

        // The positive button gets no listener here; its real handler is attached in onShow,
        // because buttons exist only once the dialog is shown.
        val builder = MaterialAlertDialogBuilder(dialogCtx)
            .setCustomTitle(customTitle)
            .setView(content)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)

        // Delete appears only for a stored mark, so id is non-null inside the lambda; this button
        // keeps AlertDialog's default handling and closes after onDelete.
        if (existing != null) {
            builder.setNeutralButton(R.string.delete) { _, _ ->
                getListener()?.onDelete(id!!)
            }
        }
        val dlg = builder.create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        content.setBackgroundResource(R.color.uwis_surface_elev)

        dlg.setOnShowListener {
            val onSurf = ContextCompat.getColor(dialogCtx, R.color.uwis_on_surface)
            dlg.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(onSurf)
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(onSurf)
            dlg.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(onSurf)
            // Replacing the button's OnClickListener bypasses AlertDialog's automatic dismiss, so
            // the dialog stays open when input is rejected and closes only through dismiss below.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // A comma is accepted as the decimal separator: " 12,5 " parses to 12.5;
                // non-numeric text gives null and is rejected.
                val lon = lonEd.text?.toString()?.let { parseNum(it) }
                val lat = latEd.text?.toString()?.let { parseNum(it) }
                if (lon == null || lat == null || !isValidLonLat(lon, lat)) {
                    Toast.makeText(requireContext(), "Invalid coordinates", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The alias keeps only its first six characters after trimming, and blank becomes
                // null; a depth that does not parse becomes null instead of blocking the save.
                val alias = aliasEd.text.toString().trim().take(6).ifBlank { null }
                val depth = depEd.text.toString().trim().replace(',', '.').ifBlank { null }
                    ?.toDoubleOrNull()
                val desc = descEd.text.toString().trim().ifBlank { null }
                // An id is taken from the store's counter only on a successful save, so cancelling
                // or rejected input consumes none.
                val nid = existing?.id ?: UserMarksStore.newId()
                val m = UserMark(nid, lon, lat, alias, desc, depth)
                getListener()?.onSave(m)
                dlg.dismiss()
            }
        }
        return dlg
    }

    private fun parseNum(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

    /**
     * Bounds are inclusive: lon 180.0 and lat -90.0 pass, while 180.0000001 fails.
     */
    private fun isValidLonLat(lon: Double, lat: Double): Boolean =
        lon.isFinite() && lat.isFinite() &&
            lon in -180.0..180.0 && lat in -90.0..90.0

    /**
     * Keys of the arguments Bundle that onCreateDialog reads.
     */
    companion object {
        private const val ARG_ID = "id"
        private const val ARG_LON = "lon"
        private const val ARG_LAT = "lat"
        private const val ARG_ALIAS = "alias"
        private const val ARG_DESC = "desc"
        private const val ARG_DEPTH = "depth"

        /** A new mark at a point. */
        fun newInstance(lon: Double, lat: Double) =
            UserMarkDialogFragment().apply { arguments = bundleOf(ARG_LON to lon, ARG_LAT to lat) }

        /** Edits the stored mark with this id. */
        fun newInstance(id: Int) = UserMarkDialogFragment().apply { arguments = bundleOf(ARG_ID to id) }
    }
}
