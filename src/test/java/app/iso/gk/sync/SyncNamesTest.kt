/*
 * Plain JVM checks, with no Robolectric runner, of device-name cleaning, receiving-folder name
 * validation, the pairing route choice and the deletion consent for received folders.
 */
package app.iso.gk.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncNamesTest {
    @Test
    fun deviceNamesAreCleanedTheWayDeviceLabelsValidateThem() {
        assertEquals("My Pixel 8", cleanSyncDeviceName("  My\tPixel\n 8\u0007 "))
        // A 60-character name is cut to 48 characters.
        assertEquals(48, cleanSyncDeviceName("x".repeat(60)).length)
        // cleaning is stable, so a cleaned name validates as it is
        assertEquals("My Pixel 8", "My Pixel 8".cleanSyncDeviceName())
    }

    @Test
    fun receivingFolderNamesMustBeOneCreatableName() {
        assertTrue(validSyncFolderName("obvoTo Sync"))
        // Each one fails: empty, blank, "..", a slash, a leading space, and 256 characters.
        listOf("", " ", "..", "a/b", " padded", "x".repeat(256)).forEach { assertFalse(it, validSyncFolderName(it)) }
    }

    @Test
    fun invitationRoutePrefersTheAskedForNetworkAndRelaysOnlyWhenAllowed() {
        // When both addresses are given, the second one is chosen and its route is TAILSCALE.
        assertEquals(SyncPairingRoute.Route("TAILSCALE", "100.64.0.2"), SyncPairingRoute.choose("192.168.1.5", "100.64.0.2", true))
        assertEquals("WIFI", SyncPairingRoute.choose("192.168.1.5", null, true).transport)
        assertEquals("INTERNET", SyncPairingRoute.choose(null, null, true).transport)
        // With no address and relay not allowed, choose throws, so runCatching reports a failure.
        assertFalse(runCatching { SyncPairingRoute.choose(null, null, false) }.isSuccess)
        assertTrue(SyncPairingRoute.requiresRelay("WIFI", false))
        assertFalse(SyncPairingRoute.mayRelay("BLUETOOTH", true, true))
        assertFalse(SyncPairingRoute.mayRelay("WIFI", true, false))
    }

    @Test
    fun receivedFoldersRecycleOnlyWithAMatchingAcceptedDeletionConsent() {
        val mirror = SyncReceivingConsent.Receipt("f1", "accepted", "MIRROR_UPLOAD")
        assertTrue(SyncReceivingConsent.canRecycle("f1", "MIRROR_UPLOAD", mirror))
        assertFalse(SyncReceivingConsent.canRecycle("f1", "BACKUP", mirror))
        // For TWO_WAY an accepted receipt of the same mode is not enough; the next line's extra
        // true argument is also needed.
        assertFalse(SyncReceivingConsent.canRecycle("f1", "TWO_WAY", SyncReceivingConsent.Receipt("f1", "accepted", "TWO_WAY")))
        assertTrue(SyncReceivingConsent.canRecycle("f1", "TWO_WAY", SyncReceivingConsent.Receipt("f1", "accepted", "TWO_WAY", true)))
        assertFalse(SyncReceivingConsent.allows("f1", SyncReceivingConsent.Receipt("f1", "pending")))
    }
}
