/*
 * Checks two rules without the screens. The first is how DuplicateScanSetup choices become
 * DuplicateScanOptions, and how those options round-trip through their integer code. The second is
 * how the saved ScanPriority sets the number of workers a scan gets while the user is active.
 */
package app.iso.gk.duplicates

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia
import app.iso.gk.utils.DuplicateScanOptions
import app.iso.gk.utils.DuplicateScanPriority
import app.iso.gk.utils.DuplicateScanSetup
import app.iso.gk.utils.WorkCapacityPolicy
import app.obvoto.shared.ScanPriority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuplicateScanRulesTest {
    @Test
    fun setupChoicesBecomeStoredOptions() {
        // Records saved before options existed read as code 7: photos, videos and audio by content.
        assertEquals(DuplicateScanOptions(), DuplicateScanOptions.decode(7))
        val setup = DuplicateScanSetup()
            .withMedia(DuplicateScanMedia.VIDEOS, false).withMedia(DuplicateScanMedia.FILES, true)
            .withComparison(DuplicateScanComparison.METADATA, true)
        // Videos off, files on and metadata comparison on give options that compare by metadata
        // alone and need no file content.
        val nameOnly = setup.options()
        assertTrue(nameOnly.metadataOnly && !nameOnly.needsContent)
        // With this setup, code 3 is refused while codes 1 and 0 are accepted.
        assertFalse(nameOnly.accepts(3))
        assertTrue(nameOnly.accepts(1) && nameOnly.accepts(0))
        assertEquals(nameOnly, DuplicateScanOptions.decode(nameOnly.encode()))
        // Turning content comparison on as well keeps metadata, so the options become combined and
        // need content.
        val both = setup.withComparison(DuplicateScanComparison.CONTENT, true).options()
        assertTrue(both.combined && both.needsContent && both.usesMetadataRules)
        // With no comparison chosen, a scan cannot start.
        assertFalse(DuplicateScanSetup(comparisons = emptySet()).canStart(true))
    }

    @Test
    fun scanPriorityDecidesWorkersWhileTheUserIsActive() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // All three signs of an active user are set.
        val busy = WorkCapacityPolicy.Demand(userInput = true, foreground = true, interactive = true)
        DuplicateScanPriority.save(app, ScanPriority.APP)
        // APP priority gives a scan no workers while the user is busy; SCAN priority gives it one.
        assertEquals(0, DuplicateScanPriority.capacity(app, busy))
        DuplicateScanPriority.save(app, ScanPriority.SCAN)
        assertEquals(1, DuplicateScanPriority.capacity(app, busy))
        // The saved choice reads back.
        assertEquals(ScanPriority.SCAN, DuplicateScanPriority.read(app))
    }
}
