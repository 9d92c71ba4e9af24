package app.iso.gk.sync

import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Internet sync stays behind its account gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class InternetSyncJobsTest {
    @Test
    fun aFreeDeviceTurningInternetSyncOnIsRefused() {
        // On a device with no grant, Trips is set to go over the Internet in the folder editor, and run.
        val main = startPaired(folderPair("f1", "Trips"))
        main.tap("Kitchen tablet · Expand folder pairs")
        main.tap("Options for Trips")
        main.tap("Edit")
        main.tap("Internet / cellular")
        main.tap("Save")
        main.shows("Run sync for Trips now?")
        main.tap("Run sync")
        val refusal = "Sign in to your obvoTo account to use Internet Sync."
        await(600) {
            refusal.takeIf { main.onScreen().keys.any { refusal in it } || ShadowToast.getTextOfLatestToast()?.contains(refusal) == true ||
                DeviceSync.store.readPeer("pair-1").optJSONArray("history")?.optJSONObject(0)?.optString("detail") == refusal }
        }
        assertEquals("INTERNET", pairs().single().connection)
        assertFalse(SyncPush.authorized(main))
    }
}

/** B starts with a grant too. */
fun TestMediaStore.granted() = grant()

/** An Internet Sync grant, as a signed-in paid account has it stored (test code alone). */
internal fun grant() {
    DeviceSync.configure(RuntimeEnvironment.getApplication()) {
        it.put("pushToken", java.util.UUID.randomUUID().toString()).put("pushExpires", System.currentTimeMillis() / 1000 + 86_400).put("pushLinkedAccount", true)
    }
}
