/*
 * Opens a trip and runs its duplicate scan. The test then waits for the "Scan complete" banner and
 * taps its button. Robolectric records the intent that tap starts, and the test checks it: it must
 * name MainActivity and carry openDuplicateResults set to true.
 */
package app.iso.gk.startup

import android.content.Intent
import app.iso.gk.duplicates.startOnTrip
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A finished duplicate scan leaves a "Scan complete" banner whose button opens its results. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScanCompleteBannerTest {
    @Test
    fun finishedScanShowsScanCompleteWhichOpensItsResults() {
        val activity = startOnTrip()
        activity.tap("trip")
        activity.tap("Find likely duplicates")
        await { activity.onScreen()["Scan complete"] }
        // The button's label holds a line break, so the tap matches the whole two-line text.
        activity.tap("View\nresults")
        val open: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // getBooleanExtra falls back to false, so a missing extra fails this check just like a
        // false one.
        assertTrue(open.getBooleanExtra("openDuplicateResults", false))
    }
}
