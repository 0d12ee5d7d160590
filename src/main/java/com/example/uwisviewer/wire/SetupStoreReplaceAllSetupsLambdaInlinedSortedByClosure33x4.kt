package com.example.uwisviewer.wire

// Orders (index, payload) pairs by their index.
class SetupStoreReplaceAllSetupsLambdaInlinedSortedByClosure33x4<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, *>).first as Int, (b as Pair<*, *>).first as Int)
}
