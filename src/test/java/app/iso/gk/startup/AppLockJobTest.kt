/*
 * Follows the app lock from a first start. Turn on opens AppUnlockActivity, which asks for the
 * device credential and finishes once it is confirmed. After the activities are paused and
 * stopped, a newly created MainActivity shows the lock and hides its content until a later
 * credential request succeeds. answerCredential answers the pending request, and leave takes
 * activities through pause and stop.
 */
package app.iso.gk.startup

import android.app.Activity
import android.app.KeyguardManager
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.idle
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app lock from the program's start: offered once, then covering the app until the device credential confirms. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLockJobTest {
    private val instrumentation get() = InstrumentationRegistry.getInstrumentation()

    private fun answerCredential(unlock: AppUnlockActivity, result: Int) {
        // The credential screen must have been started for a result; error fails the test when
        // nothing was started.
        val prompt = shadowOf(unlock).nextStartedActivityForResult ?: error("no device credential prompt")
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.action)
        shadowOf(unlock).receiveResult(prompt.intent, result, null)
        idle()
    }

    private fun leave(vararg activities: Activity) = activities.forEach {
        instrumentation.callActivityOnPause(it)
        instrumentation.callActivityOnStop(it)
        idle()
    }

    @Test
    fun appLockCoversTheAppUntilTheDeviceCredentialConfirms() {
        val app = FromStart.start()
        // Marked secure before Turn on is tapped, so the setup flow sees a device that has a
        // credential to confirm.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        app.tap("Turn on")
        val setup = FromStart.next(app, AppUnlockActivity::class.java)
        assertTrue(setup.onScreen().keys.toString(), "Turn on app protection" in setup.onScreen())
        answerCredential(setup, Activity.RESULT_OK)
        assertTrue(setup.isFinishing)

        // The next time obvoTo comes to the front it is covered and asks for the credential.
        leave(setup, app)
        // A new MainActivity stands for the app coming back, and its content view must stay
        // INVISIBLE under the lock.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        assertTrue(again.onScreen().keys.toString(), "obvoTo locked" in again.onScreen())
        assertEquals(View.INVISIBLE, again.findViewById<View>(android.R.id.content).visibility)
        val unlock = FromStart.next(again, AppUnlockActivity::class.java)
        // A canceled credential keeps the unlock screen open with Not unlocked. Use device
        // credential then starts a new request, which the next call confirms.
        answerCredential(unlock, Activity.RESULT_CANCELED)
        assertTrue(unlock.onScreen().keys.toString(), "Not unlocked" in unlock.onScreen())
        assertFalse(unlock.isFinishing)
        unlock.tap("Use device credential")
        answerCredential(unlock, Activity.RESULT_OK)
        assertTrue(unlock.isFinishing)
        // Pausing and resuming the covered activity after the unlock screen finishes lets it drop
        // the lock text and show its content again.
        instrumentation.callActivityOnPause(again)
        instrumentation.callActivityOnResume(again)
        idle()
        assertFalse("obvoTo locked" in again.onScreen())
        assertEquals(View.VISIBLE, again.findViewById<View>(android.R.id.content).visibility)
    }
}
