/*
 * Predicate that matches a CustomMap whose id equals the given id exactly.
 */
package com.example.uwisviewer

import com.example.uwisviewer.maps.CustomMap

internal class CustomMapIdMatcher(private val id: String) : (CustomMap) -> Boolean {
    override fun invoke(it: CustomMap): Boolean {
        return it.id == id
    }

}
