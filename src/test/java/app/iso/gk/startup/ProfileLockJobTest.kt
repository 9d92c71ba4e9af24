package app.iso.gk.startup

import app.iso.gk.R
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.enter
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** A profile code: set from the profile's settings, then the only way back in; a wrong code is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfileLockJobTest {
    @Test
    fun profileCodeLocksTheProfileAndAWrongCodeIsRefused() {
        // A second profile made earlier puts the Profiles tab in the bottom bar.
        GalleryProfiles.save(RuntimeEnvironment.getApplication(), null, "Kids", setOf(File(storage, "DCIM/Camera").path))
        FromStart.start { add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }.tap("Not now")
        FromStart.resumed<MainActivity>().tap("Continue")
        val main = FromStart.resumed<MainActivity>()
        // A double tap on the Profiles tab edits the active profile.
        main.findViewById<GalleryBottomNavigationView>(R.id.nav_view).onProfileDoubleTap!!.invoke()
        FromStart.idle()
        main.tap("Security & lock")
        main.tap("Set profile code")
        main.enter("New profile code", "246810")
        main.enter("Confirm profile code", "246810")
        main.tap("Save code")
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
        FromStart.await { unlock.takeIf { it.isFinishing } }
        assertFalse(ProfileSecurity.requiresActive(main))
    }
}
