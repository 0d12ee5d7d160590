/*
 * Forwards each progress change, whether from the user or from code, to one callback and ignores
 * touch start and stop.
 */
package com.example.uwisviewer.ui

import android.widget.SeekBar

class SimpleSeekListener internal constructor(
    private val onChanged: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) { onChanged(progress) }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {}
}
