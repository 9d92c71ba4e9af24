package app.iso.gk.release

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuotaPolicyTest {
    private fun size(vararg files: Pair<String, Long>) =
        ScanSizeSummary.measure(files.toList(), { it.first }, { it.second })

    @Test
    fun freeEditionLimitsDuplicateScansByUniqueBytes() {
        // a repeated file counts once, so 600 MB + 400 MB fits the free 1 GB
        val fits = size("a" to 600_000_000L, "a" to 600_000_000L, "b" to 400_000_000L)
        assertTrue(QuotaPolicy.permitsScan(false, EditionLimits.FREE, fits))
        assertFalse(QuotaPolicy.permitsScan(false, EditionLimits.FREE, size("a" to 1_000_000_001L)))
        // an unknown size refuses under a limit, but not for the paid edition
        val unknown = size("a" to 10L, "b" to 0L)
        assertFalse(QuotaPolicy.permitsScan(false, EditionLimits.FREE, unknown))
        assertTrue(QuotaPolicy.permitsScan(false, EditionLimits.PAID, unknown))
    }

    @Test
    fun freeEditionRunsOnlyTheFirstOrganizerPairing() {
        val rules = listOf("a" to "b", "a" to "b", "c" to "d")
        assertEquals(rules.take(2), QuotaPolicy.runnablePairings(false, EditionLimits.FREE, rules) { it })
        assertEquals(rules, QuotaPolicy.runnablePairings(true, EditionLimits.FREE, rules) { it })
    }
}
