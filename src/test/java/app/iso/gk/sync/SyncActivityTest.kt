package app.iso.gk.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SyncActivityTest {
    @Test
    fun aRunningSyncIsPublishedAndKeepsItsPairNameUntilItEnds() {
        SyncActivity.update(SyncActivity.State(active = true, detail = "Syncing", folderId = "f1", peerId = "p1", pairName = "Home", transferDirection = "send"))
        // a later snapshot of the same folder run keeps the pair name; the dock and banners read these
        SyncActivity.update(SyncActivity.State(active = true, detail = "3 of 9", completed = 3, total = 9, folderId = "f1", peerId = "p1", transferDirection = "send"))
        ShadowLooper.idleMainLooper()
        assertEquals("Home", SyncActivity.state.value?.pairName)
        assertTrue(SyncActivity.active.value)
        assertEquals(SyncTransferDirection.SEND, SyncTransferDirection.from(SyncActivity.current))
        // another folder does not inherit it, and Quick Share never counts as a running sync
        SyncActivity.update(SyncActivity.State(active = true, folderId = "f2", peerId = "p1", quickShare = true))
        assertNull(SyncActivity.current.pairName)
        assertFalse(SyncActivity.active.value)

        SyncActivity.complete("Sync complete")
        ShadowLooper.idleMainLooper()
        assertFalse(SyncActivity.state.value!!.active)
        assertTrue(SyncActivity.state.value!!.complete)
    }
}
