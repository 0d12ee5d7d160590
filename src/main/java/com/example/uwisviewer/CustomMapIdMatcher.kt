package com.example.uwisviewer

import com.example.uwisviewer.maps.CustomMap

internal class MainActivityCustomMapRemovedReceiverOnReceiveClosure1x1(private val id: String) : (CustomMap) -> Boolean {
    override fun invoke(it: CustomMap): Boolean {
        return it.id == id
    }

}
