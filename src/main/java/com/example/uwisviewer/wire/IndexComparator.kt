package com.example.uwisviewer.wire

// Orders (index, payload) pairs by their index.
class IndexComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = compareValues(a.first, b.first)
}
