package app.iso.gk.billing

import android.os.SystemClock
import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.utils.GalleryProfiles
import billing.example.ProServerStandIn
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** Pro from the program's start: the sheet, restoring, and the free limit on profiles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProJobsTest {
    @After
    fun unpaid() = ProAccess.publish(ProGrant())

    /** Started with one custom profile already made (the free edition's one), on the Profiles sheet's list. */
    private fun profiles(): MainActivity {
        GalleryProfiles.save(RuntimeEnvironment.getApplication(), null, "Kids", setOf(File(storage, "DCIM/Camera").path))
        FromStart.start { add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }.tap("Not now")
        FromStart.resumed<MainActivity>().tap("Continue")
        val main = FromStart.resumed<MainActivity>()
        main.findViewById<GalleryBottomNavigationView>(R.id.nav_view).onProfileDoubleTap!!.invoke()
        FromStart.idle()
        main.tap("Close")
        return main
    }

    private fun MainActivity.shows(text: String) = FromStart.await { takeIf { text in onScreen() } }

    @Test
    fun proSheetShowsWhatProAddsAndTheStoreRefusesThePurchase() {
        val main = profiles()
        main.tap("Create profile")
        assertTrue(main.onScreen().keys.toString(), "obvoTo Pro" in main.onScreen() && "• Unlimited profiles" in main.onScreen())
        main.tap("Subscribe")
        // No store answers: checkout does not open and the app stays unpaid.
        assertFalse(ProAccess.active)
    }

    @Test
    fun restoreSignInAndCodesAreRefusedAndTheAppSaysSo() = ProServerStandIn().use { server ->
        System.setProperty("obvoto.pro.server", server.origin)
        val main = profiles()
        main.tap("Create profile")
        main.tap("Restore purchases")
        main.tap("Sign in with Google")
        main.shows("Google account linking is not configured on the server yet.")
        main.enter("Pro code", "ABCD-1234")
        main.tap("Activate Pro")
        main.shows("Sign in to your licensed account first.")
        main.tap("Create code")
        main.shows("Sign in to your licensed account first.")
        assertTrue(server.requests.toString(), "GET /pro/config" in server.requests)
        assertFalse(ProAccess.active)
    }

    @Test
    fun freeEditionKeepsOneCustomProfileUntilATestSetsPaid() {
        val main = profiles()
        main.tap("Create profile")
        assertTrue("obvoTo Pro" in main.onScreen())
        main.tap("Close")
        // Paid, set by this test alone: a verified grant with a day left.
        ProAccess.publish(verifiedGrant(ProStatus.ACTIVE, 86_400_000L, 0L, SystemClock.elapsedRealtime()))
        main.tap("Create profile")
        assertTrue(main.onScreen().keys.toString(), "Step 1 of 3 · Create profile" in main.onScreen())
        assertFalse("obvoTo Pro" in main.onScreen())
    }
}
