/*
 * Checks update policy through direct calls, with no screens. UpdatePolicy.decide turns version
 * codes, three flags and a priority into a Decision, and shouldPrompt decides whether a prompt
 * shows. UpdateHighlights.parse accepts release highlights only in a strict shape.
 */
package app.iso.gk.release

import app.iso.gk.release.UpdatePolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    @Test
    fun reportedUpdatePromptsByPriorityAndSnooze() {
        // installed 79; Play reports 80 with immediate updates allowed
        assertEquals(Decision.OPTIONAL, UpdatePolicy.decide(79, 80, true, true, 3, true))
        // With the other five arguments the same, only the fifth changes the result: 3 gives
        // OPTIONAL, 4 gives REQUIRED and 2 gives NONE.
        assertEquals(Decision.REQUIRED, UpdatePolicy.decide(79, 80, true, true, 4, true))
        assertEquals(Decision.NONE, UpdatePolicy.decide(79, 80, true, true, 2, true))
        // an optional update waits for the main screen and respects a recent dismissal
        assertTrue(UpdatePolicy.shouldPrompt(false, false, mainScreen = true, recentlyDismissed = false))
        assertFalse(UpdatePolicy.shouldPrompt(false, false, mainScreen = true, recentlyDismissed = true))
        assertFalse(UpdatePolicy.shouldPrompt(false, false, mainScreen = false, recentlyDismissed = false))
        // asked for by the user, or required, it shows anyway
        assertTrue(UpdatePolicy.shouldPrompt(false, true, mainScreen = false, recentlyDismissed = true))
        assertTrue(UpdatePolicy.shouldPrompt(true, false, mainScreen = false, recentlyDismissed = true))
    }

    @Test
    fun noPromptWithoutANewerImmediatePlayUpdate() {
        // Each line changes one condition of the 79-to-80 case while keeping priority 5, which is
        // above the 4 that gave REQUIRED. The changes are an equal version code, then each of the
        // three flags set to false, and every one must give NONE.
        assertEquals(Decision.NONE, UpdatePolicy.decide(79, 79, true, true, 5, true))
        assertEquals(Decision.NONE, UpdatePolicy.decide(79, 80, false, true, 5, true))
        assertEquals(Decision.NONE, UpdatePolicy.decide(79, 80, true, false, 5, true))
        assertEquals(Decision.NONE, UpdatePolicy.decide(79, 80, true, true, 5, false))
    }

    @Test
    fun highlightsAreCheckedStrictly() {
        // Spaces around a highlight are trimmed. The failing inputs must throw: a versionCode
        // other than the one passed in, an empty list, five entries, and a line break inside an
        // entry.
        assertEquals(listOf("Faster sync"), UpdateHighlights.parse("""{"versionCode":80,"highlights":[" Faster sync "]}""", 80))
        listOf(
            """{"versionCode":81,"highlights":["a"]}""",
            """{"versionCode":80,"highlights":[]}""",
            """{"versionCode":80,"highlights":["a","b","c","d","e"]}""",
            """{"versionCode":80,"highlights":["line\nbreak"]}""",
        ).forEach { assertTrue(runCatching { UpdateHighlights.parse(it, 80) }.isFailure) }
    }
}
