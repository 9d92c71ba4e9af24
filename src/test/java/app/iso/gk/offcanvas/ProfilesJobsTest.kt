package app.iso.gk.offcanvas

import android.view.View
import android.widget.EditText
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.onScreen
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.main.App
import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.ui.offcanvas.ProfileAlbumsSheet
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Profiles from the bottom bar's Profiles item: create within the free limit, albums, switch, reorder, lock, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfilesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity = FromStart.start {
        add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        add(File(storage, "Pictures/Screenshots/b.jpg"), TestMediaStore.IMAGE, "image/jpeg")
    }

    /** The Profiles item of the bottom strip: one tap switches to the next profile, two edit the active one. */
    private fun MainActivity.profilesItem(taps: Int) {
        val item = onScreen().entries.first { it.key.startsWith("Profile: ") }.value
        repeat(taps) { item() }
        FromStart.idle()
    }

    /** A code field of the top-most sheet, found by its description. */
    private fun code(description: String): EditText = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().firstNotNullOf { dialog ->
        ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .filterIsInstance<EditText>().firstOrNull()
    }

    @Test
    fun profileIsCreatedLimitedToAnAlbumThenReorderedSwitchedAndDeleted() {
        // A returning user: the first-run theme chooser was seen before.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("ThemeChooserSeen", true).commit()
        var activity = start()
        // Long press on the strip arranges the bottom bar: Profiles joins it.
        activity.longPress("Albums")
        activity.scrollTo("Profiles · Bottom bar")
        activity.tap("Profiles · Bottom bar")
        activity.tap("Save arrangement")
        activity.profilesItem(2)
        activity.tap("Close")
        activity.tap("Create profile")
        activity.type("Profile name", "Kids")
        // The sheet's album grid hands the tapped album to the sheet (the grid lays out no tiles here).
        val camera = await { (app as App).libraryViewModel.albums.value?.firstOrNull { it.name == "Camera" } }
        (activity.supportFragmentManager.findFragmentByTag(ProfileAlbumsSheet.TAG) as ProfileAlbumsSheet).chooseAlbum(camera)
        FromStart.idle()
        activity.tap("Next: theme")
        activity.tap("Next: avatar")
        activity.tap("Save profile")
        await { GalleryProfiles.active(app).takeIf { it.name == "Kids" } }
        assertEquals(setOf(File(storage, "DCIM/Camera").path), GalleryProfiles.active(app).albums)
        activity = shownMain()
        await { activity.onScreen().takeIf { "Camera" in it } }
        assertFalse("Screenshots" in activity.onScreen())
        // Reorder, then a second custom profile is over the free edition's one.
        activity.profilesItem(2)
        activity.tap("Move up")
        assertEquals(listOf("Kids", "All media"), GalleryProfiles.list(app).map { it.name })
        activity.tap("Create profile")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("obvoto-pro"))
        // One tap switches to the next profile.
        activity.profilesItem(1)
        await { GalleryProfiles.active(app).takeIf { it.id == "all-media" } }
        activity = shownMain()
        activity.profilesItem(2)
        activity.tap("Close")
        activity.tap("Options for Kids")
        activity.tap("Delete profile")
        activity.press("Delete profile")
        assertEquals(listOf("All media"), GalleryProfiles.list(app).map { it.name })
    }

    @Test
    fun lockedProfileAsksForItsCodeBeforeItOpens() {
        val kids = GalleryProfiles.save(app, null, "Kids", setOf(File(storage, "DCIM/Camera").path))
        val activity = start()
        activity.profilesItem(2)
        activity.tap("Close")
        activity.tap("Options for Kids")
        activity.tap("Security & lock")
        activity.tap("Set profile code")
        code("New profile code").setText("246810")
        code("Confirm profile code").setText("246810")
        activity.tap("Save code")
        await { activity.onScreen().takeIf { "Lock now" in it } }
        assertTrue(ProfileSecurity.hasCode(app, kids.id))
        activity.tap("Lock now")
        // Switching to the locked profile opens the unlock screen first.
        activity.profilesItem(1)
        val asked = await { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(AppUnlockActivity::class.java.name, asked.intent.component?.className)
        assertEquals("all-media", GalleryProfiles.active(app).id)
        val unlock = Robolectric.buildActivity(AppUnlockActivity::class.java, asked.intent).setup().get()
        unlock.type("Profile code", "246810")
        unlock.tap("Unlock")
        await { unlock.isFinishing.takeIf { it } }
        shadowOf(activity).receiveResult(asked.intent, shadowOf(unlock).resultCode, shadowOf(unlock).resultIntent)
        await { GalleryProfiles.active(app).takeIf { it.id == kids.id } }
    }
}
