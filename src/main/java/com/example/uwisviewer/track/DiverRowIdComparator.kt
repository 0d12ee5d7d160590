/*
 * Orders diver rows ascending by their key's id, using compareValues.
 */
package com.example.uwisviewer.track

import kotlin.comparisons.compareValues

class DiverRowIdComparator : Comparator<LogsActivity.DiverRow> {
    override fun compare(a: LogsActivity.DiverRow, b: LogsActivity.DiverRow): Int =
        compareValues(a.key.id, b.key.id)
}
