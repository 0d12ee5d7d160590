/*
 * Function object that returns a diver entry's alias as the Comparable to order entries by.
 */
package com.example.uwisviewer.track

/** Sortierschlüssel: Taucher-Alias. */
internal object DiverAliasSortKey :
    (Map.Entry<DiverKey, Pair<Int, List<TrackPoint>>>) -> Comparable<*> {
    override fun invoke(it: Map.Entry<DiverKey, Pair<Int, List<TrackPoint>>>): Comparable<*> =
        it.key.alias
}
