/*
 * Checks the Pro entitlement chain under Robolectric. ProAccess holds the own and linked grants
 * process-wide, and ReleaseCapabilities derives the edition limits from them. ProLeaseCache
 * persists a grant, ProAccounts talks to a recording server, and GridNativeAds with
 * GridAdPositions place ad slots in a grid. ProAccess state outlives a single test, so unpaid()
 * publishes empty grants after each one. waitFor pumps the main looper while answers arrive on
 * other threads.
 */
package app.iso.gk.billing

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.release.EditionLimits
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.release.ScanSizeSummary
import app.iso.gk.ui.viewer.AdPlacement
import app.iso.gk.ui.viewer.GridNativeAds
import app.iso.gk.utils.GridAdPositions
import billing.example.ProServerStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProAccessTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Paid, set by this test alone: a verified grant with a day left. */
    private fun paid() = verifiedGrant(ProStatus.ACTIVE, 86_400_000L, 0L, SystemClock.elapsedRealtime())

    /** Runs the main looper until done (the ad loader and the stand-in answer on other threads). */
    private fun waitFor(done: () -> Boolean) {
        // Polls for at most 10 s of wall time, idling the main looper and sleeping 20 ms between
        // checks. A timeout does not fail here, so the caller's assertions report it; the last
        // idle runs work posted after the final check.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun unpaid() {
        ProAccess.publish(ProGrant())
        ProAccess.publishLinked(ProGrant())
    }

    @Test
    fun freeLimitsHoldUntilATestSetsPaid() {
        // A 2,000,000,000-byte scan summary that the free limits refuse and the paid limits allow.
        val bigScan = ScanSizeSummary(2_000_000_000L, 3, 0)
        assertFalse(ProAccess.active)
        assertEquals(EditionLimits.FREE, ReleaseCapabilities.limits)
        assertFalse(ReleaseCapabilities.permitsProfiles(2))
        assertFalse(ReleaseCapabilities.limits.permitsPairings(2))
        assertFalse(ReleaseCapabilities.permitsScan(bigScan))
        assertFalse(ReleaseCapabilities.automaticOrganizerAllowed)
        assertTrue(ReleaseCapabilities.adsSupported)
        assertEquals(0, ProAccess.verifiedSeatCount)

        var changes = 0
        // observe returns a handle whose close() stops the counting callback; after that, even the
        // switch back to free leaves the count at 1.
        val observer = ProAccess.observe { changes++ }
        ProAccess.publish(paid())
        assertTrue(ProAccess.active)
        assertTrue(ReleaseCapabilities.permitsProfiles(5))
        assertTrue(ReleaseCapabilities.limits.permitsPairings(9))
        assertTrue(ReleaseCapabilities.permitsScan(bigScan))
        assertTrue(ReleaseCapabilities.automaticOrganizerAllowed)
        assertFalse(ReleaseCapabilities.adsSupported)
        assertEquals(1, ProAccess.verifiedSeatCount)
        // the same answer again changes nothing the observers can read
        ProAccess.publish(paid())
        assertEquals(1, changes)
        observer.close()
        ProAccess.publish(ProGrant())
        assertEquals(1, changes)
        assertFalse(ProAccess.active)
    }

    @Test
    fun grantsLapseOnTheServersClockAndOnlyActiveOrGracePermits() {
        // The assertions put the limit at now plus the difference of the two times, 1_060_000 −
        // 1_000_000 = 60_000 ms on the elapsed-realtime clock, with an exclusive end: now + 59_999
        // permits and now + 60_000 does not.
        val now = SystemClock.elapsedRealtime()
        // the server says 60 s are left, whatever this device's wall clock says
        val grant = verifiedGrant(ProStatus.ACTIVE, 1_060_000L, 1_000_000L, now)
        assertTrue(grant.permits(now + 59_999))
        assertFalse(grant.permits(now + 60_000))
        // GRACE permits even with 10 ms. PENDING does not permit even with 10 s. An ACTIVE grant
        // whose second time exceeds its first has nothing left, and a default ProGrant never
        // permits.
        assertTrue(verifiedGrant(ProStatus.GRACE, 10L, 0L, now).permits(now))
        assertFalse(verifiedGrant(ProStatus.PENDING, 10_000L, 0L, now).permits(now))
        assertFalse(verifiedGrant(ProStatus.ACTIVE, 0L, 5_000L, now).permits(now))
        assertFalse(ProGrant().permits(now))
        // the widest linked grant gives the seats, and the capacity message follows it
        ProAccess.publishLinked(verifiedGrant(ProStatus.ACTIVE, 10_000L, 0L, now).copy(seats = 3))
        assertTrue(ProAccess.linkedActive)
        assertEquals(3, ProAccess.verifiedSeatCount)
        assertEquals("3 seats cover up to 30 devices", ProAccess.deviceCapacityMessage())
    }

    @Test
    fun leaseCacheKeepsAGrantInForceAndForgetsAFreeAnswer() {
        // A fresh ProLeaseCache reads back what another instance wrote. store returns null for a
        // PENDING grant, and writing a free grant makes read return null.
        val cache = ProLeaseCache(app)
        cache.write(paid())
        assertTrue(ProLeaseCache(app).read()!!.permits(SystemClock.elapsedRealtime()))
        assertNull(cache.store(ProGrant(ProStatus.PENDING)))
        cache.write(ProGrant())
        assertNull(ProLeaseCache(app).read())
    }

    @Test
    fun restoreSignInAndSeatCodesAreRefusedByTheStandIn() = ProServerStandIn().use { server ->
        System.setProperty("obvoto.pro.server", server.origin)
        // an account kept from an earlier sign-in
        ProAccountStore(app).save(JSONObject().put("email", "reader@example.com").put("accountBinding", "binding-1"))
        // App.onCreate installed the process-wide accounts before the account was stored: install again.
        ProAccounts::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        ProAccounts.install(app)
        // Waits until the server has recorded the entitlement request and the stored email has
        // been loaded.
        waitFor { "GET /pro/entitlement" in server.requests && ProAccounts.email.isNotEmpty() }
        assertEquals("reader@example.com", ProAccounts.email)
        assertFalse(ProAccess.linkedActive)
        runBlocking {
            // Each refusal is checked through its exception message. signIn takes an activity, so
            // one is built first.
            assertEquals("This code is not valid.", runCatching { ProAccounts.redeem("ABCD-1234") }.exceptionOrNull()?.message)
            assertEquals("Restore your original purchase first.", runCatching { ProAccounts.createCode() }.exceptionOrNull()?.message)
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            assertEquals(
                "Google account linking is not configured on the server yet.",
                runCatching { ProAccounts.signIn(activity) }.exceptionOrNull()?.message,
            )
        }
        assertFalse(ProAccess.active)
        assertTrue("POST /pro/redeem" in server.requests && "GET /pro/config" in server.requests)
    }

    @Test
    fun adSlotsLoadNothingAndTheGridKeepsEveryItem() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var changes = 0
        val ads = GridNativeAds(activity, AdPlacement.LIBRARY) { changes++ }
        val grid = GridAdPositions()
        // Lays out 40 items in 3 columns with seed 7. Rows with a negative source are ad slots,
        // each identified by its slot.
        grid.rebuild(count = 40, columns = 3, wide = false, seed = 7, enabled = ads.enabled, omitted = ads.omitted)
        val slots = grid.rows.filter { it.source < 0 }.map { it.slot }
        assertTrue(slots.isNotEmpty())
        // Each slot gets a bound holder. waitFor then runs until every slot is in omitted, with no
        // ad filled in.
        val holders = slots.map { slot -> ads.create(FrameLayout(activity)).also { ads.bind(it, slot) } }
        waitFor { ads.omitted.containsAll(slots) }
        assertEquals(slots.toSet(), ads.omitted)
        assertTrue(holders.all { it.root.childCount == 0 && it.ad == null })
        // Rebuilding with the omitted set drops the empty slots, so the item sources come out as 0
        // through 39 in order.
        grid.rebuild(count = 40, columns = 3, wide = false, seed = 7, enabled = ads.enabled, omitted = ads.omitted)
        assertEquals((0 until 40).toList(), grid.rows.map { it.source }.filter { it >= 0 })
        assertTrue(grid.rows.none { it.source < 0 && it.slot in ads.omitted })

        // with Pro no slot is asked for at all
        ProAccess.publish(paid())
        // Runs main-looper work posted by the publish before ads.enabled is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ads.enabled)
        // With ads disabled and no omitted set, the rows are exactly sources 0 to 39, with no slot
        // rows.
        grid.rebuild(count = 40, columns = 3, wide = false, seed = 7, enabled = ads.enabled)
        assertEquals((0 until 40).toList(), grid.rows.map { it.source })
        ads.close()
    }
}
