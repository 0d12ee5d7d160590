package com.example.uwisviewer.wire

import android.content.Context

/** The system's setups kept on the phone. */
object SetupStore {
    fun nextDiverId(context: Context): Int {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    fun saveDiverPayload(context: Context, diverId: Int, payload: ByteArray) {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    fun loadDiverPayload(context: Context, diverId: Int): ByteArray? {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    fun loadDiverPayloads(context: Context): List<Pair<Int, ByteArray>> {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    fun setDiveBuddyPair(context: Context, diverId: Int, buddyId: Int) {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }

    fun removeAndRenumberDivers(context: Context, diverId: Int) {
        TODO("Buoy link: UwisForegroundService, PacketRouter, SetupStore and the buoy stand-in")
    }
}
