/*
 * Shows diver setup rows in a RecyclerView and reports a tap on a row as that row's diverId
 * through onEdit. submit diffs the incoming list against the current one, replaces the backing
 * list and dispatches only the changed positions. Each holder binds its title and subtitle from a
 * single row.
 */
package com.example.uwisviewer.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.example.uwisviewer.R

class DiverRowAdapter(
    private val onEdit: (diverId: Int) -> Unit
) : RecyclerView.Adapter<DiverRowAdapter.VH>() {

    private val items = mutableListOf<DiverSetupsListDialogFragment.DiverRow>()

    fun submit(rows: List<DiverSetupsListDialogFragment.DiverRow>) {
        // The callback reads the old items, so the diff must be computed before the list is
        // cleared and refilled.
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = items.size
            override fun getNewListSize() = rows.size
            override fun areItemsTheSame(o: Int, n: Int) = items[o].diverId == rows[n].diverId
            // Only unitSerial and subtitle are compared, so a change in any other DiverRow field
            // does not trigger a rebind.
            override fun areContentsTheSame(o: Int, n: Int): Boolean {
                val a = items[o]; val b = rows[n]
                return a.unitSerial == b.unitSerial && a.subtitle == b.subtitle
            }
        })
        items.clear()
        items.addAll(rows)
        diff.dispatchUpdatesTo(this)
    }

    class VH(itemView: View, private val onEdit: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tvDiverTitle)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tvDiverSubtitle)

        fun bind(row: DiverSetupsListDialogFragment.DiverRow) {
            val ctx = itemView.context
            tvTitle.text = ctx.getString(R.string.diver_row_title_with_serial, row.diverId, row.unitSerial)
            // A blank subtitle, including one of whitespace only, falls back to the
            // undefined-value string.
            tvSubtitle.text = if (row.subtitle.isNotBlank()) row.subtitle else ctx.getString(R.string.value_undefined)
            // The listener is reset on every bind, so a recycled view reports the diverId of the
            // row it now shows.
            itemView.setOnClickListener { onEdit(row.diverId) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_diver_setup_row, parent, false)
        return VH(v, onEdit)
    }

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
    override fun getItemCount() = items.size
}
