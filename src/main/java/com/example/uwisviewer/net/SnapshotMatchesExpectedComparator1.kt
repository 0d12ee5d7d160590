package com.example.uwisviewer.net

import kotlin.Pair

class SnapshotMatchesExpectedComparator1<T> : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int = compareValues(a.first, b.first)
}
