package app.iso.gk.startup

import android.app.Activity
import android.os.Looper
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.release.PlayUpdateController
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.ThemedActivity
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** Play reports an update (through Play's own FakeAppUpdateManager): the main screen prompts, then throttles and snoozes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UpdatePromptJobTest {
    /** The user leaves obvoTo and comes back: the resume asks Play again. */
    private fun returnTo(main: MainActivity) {
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, main, "performPause")
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, main, "performResume", ClassParameter.from(Boolean::class.java, false), ClassParameter.from(String::class.java, "test"))
        main.onWindowFocusChanged(true)
        // The controller retries a held-back prompt every 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    }

    private fun prompted(main: MainActivity) = "Update available" in main.onScreen()

    @Test
    fun reportedUpdatePromptsOnceThenFollowsThrottleAndSnooze() {
        FromStart.start().tap("Not now")
        // The first-run theme chooser: Continue keeps the default look and recreates the screen.
        FromStart.resumed<MainActivity>().tap("Continue")
        val main = FromStart.resumed<MainActivity>()
        // Installed from Google Play, which reports version 80 (obvoTo is 79).
        shadowOf(main.packageManager).setInstallSourceInfo(main.packageName, "com.android.vending", "com.android.vending")
        val play = FakeAppUpdateManager(main).apply { setUpdateAvailable(80, AppUpdateType.IMMEDIATE); setUpdatePriority(3) }
        val controller = ThemedActivity::class.java.getDeclaredField("appUpdates").apply { isAccessible = true }.get(main)
        PlayUpdateController::class.java.getDeclaredField("manager\$delegate").apply { isAccessible = true }.set(controller, lazyOf(play))

        returnTo(main)
        runCatching { FromStart.await { main.takeIf { prompted(it) } } }.getOrElse { error("no prompt in ${main.onScreen().keys}") }
        main.tap("Cancel")
        assertFalse(prompted(main))
        // Within a minute Play is not asked again, even for a newer version.
        play.setUpdateAvailable(81, AppUpdateType.IMMEDIATE)
        returnTo(main)
        assertFalse(prompted(main))
        // A minute later: the dismissed version 80 stays snoozed, a newer one prompts.
        play.setUpdateAvailable(80, AppUpdateType.IMMEDIATE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        returnTo(main)
        assertFalse(prompted(main))
        play.setUpdateAvailable(81, AppUpdateType.IMMEDIATE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        returnTo(main)
        runCatching { FromStart.await { main.takeIf { prompted(it) } } }.getOrElse { error("no prompt in ${main.onScreen().keys}") }
    }
}
