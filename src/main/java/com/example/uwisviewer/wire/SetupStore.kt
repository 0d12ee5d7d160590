/*
 * Keeps the system's setup payloads as Base64 strings in one private SharedPreferences file, keyed
 * by kind and index. The loaders read every stored entry, turn the matching ones into (index,
 * bytes) pairs through SetupStoreEntryDecoder and sort them by index. The diver edits load all
 * diver payloads first, patch their id and buddy fields in place through DiverSetupCodec, and
 * write the results back in a single edit block. The general setup goes through MasterSetupCodec,
 * and a default MasterSetupModel stands in when none can be read.
 */
package com.example.uwisviewer.wire

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit

/**
 * The system's setups kept on the phone: Base64 payloads under diver_N, static_mark_N,
 * dynamic_mark_N and alarm_N, and the 68-byte general setup under general_setup.
 */
object SetupStore {
    private const val PREFS = "uwis_setups"
    private const val KEY_GENERAL = "general_setup"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * NO_WRAP gives one line with no breaks, and every decode here uses the same flag.
     */
    private fun encode(payload: ByteArray): String = Base64.encodeToString(payload, Base64.NO_WRAP)

    private fun load(
        context: Context,
        filter: (Map.Entry<String, *>) -> Boolean,
        decode: (Map.Entry<String, *>) -> Pair<Int, ByteArray>?,
        order: Comparator<Pair<Int, ByteArray>>
    ): List<Pair<Int, ByteArray>> =
        prefs(context).all.entries.filter(filter).mapNotNull(decode).sortedWith(order)

    /**
     * Takes the highest stored id plus one, or 1 when no diver is stored, so gaps are never
     * reused: ids 1 and 3 give 4.
     */
    fun nextDiverId(context: Context): Int = (loadDiverPayloads(context).maxOfOrNull { it.first } ?: 0) + 1

    fun saveDiverPayload(context: Context, diverId: Int, payload: ByteArray) {
        prefs(context).edit { putString("diver_$diverId", encode(payload)) }
    }

    /**
     * Gives null when the key is absent, and also when the text is not valid Base64, because
     * runCatching turns the decoder's IllegalArgumentException into null.
     */
    fun loadDiverPayload(context: Context, diverId: Int): ByteArray? =
        prefs(context).getString("diver_$diverId", null)
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    fun loadDiverPayloads(context: Context): List<Pair<Int, ByteArray>> = load(
        context, SetupStoreDiverKeyFilter, SetupStoreEntryDecoder("diver_"),
        IndexComparator()
    )

    fun loadStaticMarkPayloads(context: Context): List<Pair<Int, ByteArray>> = load(
        context, SetupStoreStaticMarkKeyFilter, SetupStoreEntryDecoder("static_mark_"),
        IndexComparator()
    )

    fun loadDynamicMarkPayloads(context: Context): List<Pair<Int, ByteArray>> = load(
        context, SetupStoreDynamicMarkKeyFilter, SetupStoreEntryDecoder("dynamic_mark_"),
        IndexComparator()
    )

    /**
     * Unlike the other loaders, this one has no key filter, so every entry goes to the decoder and
     * only its result picks out the alarms.
     */
    fun loadAlarmPayloads(context: Context): List<Pair<Int, ByteArray>> =
        prefs(context).all.entries.mapNotNull(SetupStoreEntryDecoder("alarm_")).sortedBy { it.first }

    /** Pairs both divers (buddyId 0 clears diverId's buddy); other divers pointing at either lose their buddy. */
    fun setDiveBuddyPair(context: Context, diverId: Int, buddyId: Int) {
        // The divers are loaded before the edit opens, and their byte arrays are changed in place
        // before they are re-encoded.
        val divers = loadDiverPayloads(context)
        prefs(context).edit {
            for ((id, payload) in divers) {
                val old = DiverSetupCodec.readDiveBuddyId(payload)
                // Example: with diverId 2 and buddyId 5, diver 2 gets 5 and diver 5 gets 2, and a
                // diver 7 that pointed at 5 gets 0. With buddyId 0, diverId gets 0, and any diver
                // pointing at diverId also gets 0.
                val new = when {
                    id == diverId -> buddyId
                    id == buddyId -> diverId
                    old == diverId || old == buddyId -> 0
                    else -> old
                }
                // Only payloads whose buddy actually changes are rewritten.
                if (new != old) {
                    DiverSetupCodec.writeDiveBuddyId(payload, new)
                    putString("diver_$id", encode(payload))
                }
            }
        }
    }

    /** Removes a diver; every later diver moves down by one id, with its payload's id and buddy references. */
    fun removeAndRenumberDivers(context: Context, diverId: Int) {
        val divers = loadDiverPayloads(context).sortedWith(IndexComparator())
        fun renumbered(id: Int) = if (id > diverId) id - 1 else id
        prefs(context).edit {
            // All removals are queued before any put because, within one editor, a later call on
            // the same key replaces an earlier one. Removing after putting would delete the moved
            // divers. The old highest key stays removed.
            divers.forEach { remove("diver_${it.first}") }
            for ((id, payload) in divers) {
                if (id == diverId) continue
                val buddy = DiverSetupCodec.readDiveBuddyId(payload)
                DiverSetupCodec.writeDiverId(payload, renumbered(id))
                // Example: removing 2 from divers 1 to 4 moves 3 to 2 and 4 to 3. A buddy of 2
                // becomes 0, and a buddy of 4 becomes 3. A buddy of 0 stays 0, since 0 is never
                // above diverId.
                DiverSetupCodec.writeDiveBuddyId(payload, if (buddy == diverId) 0 else renumbered(buddy))
                putString("diver_${renumbered(id)}", encode(payload))
            }
        }
    }

    /** Replaces every stored setup with the set a completed setup request brought. */
    fun replaceAllSetups(
        context: Context,
        general: ByteArray?,
        divers: List<Pair<Int, ByteArray>>,
        staticMarks: List<Pair<Int, ByteArray>>,
        dynamicMarks: List<Pair<Int, ByteArray>>,
        alarms: List<Pair<Int, ByteArray>>
    ) {
        prefs(context).edit {
            // The editor applies clear before the puts at commit, so any kind or index missing
            // from the new set is gone afterwards. A null general payload leaves no general setup,
            // and loadGeneralSetup then returns the default model.
            clear()
            general?.let { putString(KEY_GENERAL, encode(it)) }
            divers.sortedWith(IndexComparator())
                .forEach { putString("diver_${it.first}", encode(it.second)) }
            staticMarks.sortedWith(IndexComparator())
                .forEach { putString("static_mark_${it.first}", encode(it.second)) }
            dynamicMarks.sortedWith(IndexComparator())
                .forEach { putString("dynamic_mark_${it.first}", encode(it.second)) }
            alarms.sortedWith(IndexComparator())
                .forEach { putString("alarm_${it.first}", encode(it.second)) }
        }
    }

    /** The raw 68-byte general setup, if one is stored. */
    fun loadGeneralPayload(context: Context): ByteArray? =
        prefs(context).getString(KEY_GENERAL, null)
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?.takeIf { it.size >= MasterSetupCodec.LEN }

    fun loadGeneralSetup(context: Context): MasterSetupModel =
        loadGeneralPayload(context)?.let(MasterSetupCodec::decode) ?: MasterSetupModel()

    fun saveGeneralSetup(context: Context, model: MasterSetupModel) {
        prefs(context).edit { putString(KEY_GENERAL, encode(MasterSetupCodec.encode(model))) }
    }
}
