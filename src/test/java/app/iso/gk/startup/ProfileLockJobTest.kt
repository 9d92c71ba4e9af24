/*
 * Drives the profile-code flow through the screens. It starts in the active profile's editor, sets
 * and confirms a code, saves it, then locks the profile, which opens AppUnlockActivity.
 * ProfileSecurity.requiresActive must be true while the profile is locked and false once the right
 * code is entered. A wrong code must leave the unlock screen open and showing "Wrong code".
 */
package app.iso.gk.startup

import app.iso.gk.billing.startEditingTheActiveProfile
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.tap
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.utils.ProfileSecurity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A profile code: set from the profile's settings, then the only way back in; a wrong code is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileLockJobTest {
    @Test
    fun profileCodeLocksTheProfileAndAWrongCodeIsRefused() {
        val main = startEditingTheActiveProfile()
        main.tap("Security & lock")
        main.tap("Set profile code")
        main.enter("New profile code", "246810")
        main.enter("Confirm profile code", "246810")
        main.tap("Save code")
        // The "Lock now" label is awaited before it is tapped, so the tap only comes once that
        // label is on screen after the save.
        FromStart.await { main.takeIf { "Lock now" in it.onScreen() } }
        main.tap("Lock now")
        val unlock = FromStart.next(main, AppUnlockActivity::class.java)
        assertTrue(ProfileSecurity.requiresActive(main))
        unlock.enter("Profile code", "111111")
        unlock.tap("Unlock")
        FromStart.await { unlock.takeIf { "Wrong code" in it.onScreen() } }
        assertFalse(unlock.isFinishing)
        unlock.enter("Profile code", "246810")
        unlock.tap("Unlock")
        // The unlock screen finishing is the sign that the code was accepted, so the lock check
        // below is only made after it.
        FromStart.await { unlock.takeIf { it.isFinishing } }
        assertFalse(ProfileSecurity.requiresActive(main))
    }
}
