package com.example.uwisviewer.track

import kotlin.comparisons.compareValues

class LogsActivityRefreshListInlinedSortedByClosure : Comparator<LogsActivity.DiverRow> {
    override fun compare(a: LogsActivity.DiverRow, b: LogsActivity.DiverRow): Int =
        compareValues(a.key.id, b.key.id)
}
