/*
 * Checks the local cache's Room DAOs on Robolectric. replaceAll keeps exactly the given rows, and
 * observeAll emits them, with devices ordered by name regardless of case.
 */
package com.renrevio.app.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalCacheTest {
    private val db = AppDatabase.get(ApplicationProvider.getApplicationContext())

    /**
     * Builds a device row in which only the id, pairing code and name vary.
     */
    private fun device(id: String, name: String) = DeviceEntity(
        id, "owner", "code-$id", name, "android", null, null, null, null, null, false, null,
        online = false, blocked = false, broadcasting = false, lastSeenAt = "2026-01-01T00:00:00Z",
        lastScreenshot = null, lastScreenshotAt = null,
    )

    @Test
    fun devicesAreListedByNameAndReplacedAsAWholeList() = runBlocking {
        val devices = db.deviceDao()
        devices.replaceAll(listOf(device("1", "charlie"), device("2", "alpha"), device("3", "Bravo")))
        // The order is case-insensitive: plain code-point order would put "Bravo" first.
        assertEquals(listOf("alpha", "Bravo", "charlie"), devices.observeAll().first().map { it.name })

        devices.replaceAll(listOf(device("3", "Bravo 2"), device("4", "delta")))
        // Rows 1 and 2 are missing from the new list and disappear, and row 3 carries its new
        // name.
        assertEquals(listOf("Bravo 2", "delta"), devices.observeAll().first().map { it.name })

        devices.replaceAll(emptyList())
        assertEquals(emptyList<DeviceEntity>(), devices.observeAll().first())
    }

    @Test
    fun pairsArePrunedToTheNewListAndClearedByAnEmptyOne() = runBlocking {
        val pairs = db.pairDao()
        pairs.replaceAll(listOf(PairEntity("p1", "1", "2"), PairEntity("p2", "1", "3")))
        // p1 is missing from the new list and goes. p2 stays but takes the new values.
        pairs.replaceAll(listOf(PairEntity("p2", "1", "4")))
        assertEquals(listOf(PairEntity("p2", "1", "4")), pairs.observeAll().first())

        pairs.replaceAll(emptyList())
        assertEquals(emptyList<PairEntity>(), pairs.observeAll().first())
    }
}
