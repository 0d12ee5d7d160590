/*
 * Function object that returns a diver entry's numeric id as the Comparable to order entries by.
 */
package com.example.uwisviewer.track

/** Sortierschlüssel: Taucher-ID. */
internal object DiverIdSortKey :
    (Map.Entry<DiverKey, Pair<Int, List<TrackPoint>>>) -> Comparable<*> {
    override fun invoke(it: Map.Entry<DiverKey, Pair<Int, List<TrackPoint>>>): Comparable<*> =
        it.key.id
}
