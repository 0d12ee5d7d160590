/*
 * Exercises SetupStore's diver records. It covers the next free id, buddy pairing that frees the
 * previous partners, and removal that shifts later ids down and rewrites the buddy ids pointing at
 * them.
 */
package com.example.uwisviewer.wire

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupStoreTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Maps each stored id to the id and buddy id written inside its own payload, so renumbering
     * has to rewrite both.
     */
    private fun buddies() = SetupStore.loadDiverPayloads(ctx)
        .associate { (id, p) -> id to (DiverSetupCodec.readDiverId(p) to DiverSetupCodec.readDiveBuddyId(p)) }

    @Test
    fun buddyPairingAndRemovalWithRenumbering() {
        // With no divers stored the next id is 1; after removing one of four divers it is 4.
        assertEquals(1, SetupStore.nextDiverId(ctx))
        for (id in 1..4) {
            SetupStore.saveDiverPayload(ctx, id, DiverSetupCodec.createDefaultPayload(id).also { DiverSetupCodec.writeAlias(it, "D$id") })
        }
        SetupStore.setDiveBuddyPair(ctx, 1, 2)
        SetupStore.setDiveBuddyPair(ctx, 3, 4)
        // Pairing 2 with 4 leaves 1 and 3 without a buddy
        SetupStore.setDiveBuddyPair(ctx, 2, 4)
        assertEquals(mapOf(1 to (1 to 0), 2 to (2 to 4), 3 to (3 to 0), 4 to (4 to 2)), buddies())
        // Pairs 1 with 3, so the removal below can show a buddy id being renumbered.
        SetupStore.setDiveBuddyPair(ctx, 1, 3)

        // Removing 2: 3 and 4 move down, 4's buddy (2) is gone, 1's buddy 3 becomes 2
        SetupStore.removeAndRenumberDivers(ctx, 2)
        assertEquals(mapOf(1 to (1 to 2), 2 to (2 to 1), 3 to (3 to 0)), buddies())
        assertEquals("D4", DiverSetupCodec.readAlias(SetupStore.loadDiverPayload(ctx, 3)!!))
        assertEquals(4, SetupStore.nextDiverId(ctx))

        // Clearing one side clears both
        SetupStore.setDiveBuddyPair(ctx, 1, 0)
        assertEquals(mapOf(1 to (1 to 0), 2 to (2 to 0), 3 to (3 to 0)), buddies())
    }
}
