/*
 * Binds each datagram socket passed in to one Android network and ignores any failure to bind.
 */
package com.example.uwisviewer.net

import android.net.Network
import java.net.DatagramSocket

internal class NetworkSocketBinder(private val network: Network) : (DatagramSocket) -> Unit {
    override fun invoke(s: DatagramSocket) {
        runCatching { network.bindSocket(s) }
    }
}
