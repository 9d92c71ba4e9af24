package app.iso.gk.main

import android.app.NotificationManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppNotifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The main screen's jobs from the program's start, on the media StartProgram seeds. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartJobsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
        )
        val store = TestMediaStore.install()
        val storage = Environment.getExternalStorageDirectory()
        store.add(File(storage, "DCIM/Camera/0_beach.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        store.add(File(storage, "Pictures/Screenshots/1_screen.jpg"), TestMediaStore.IMAGE, "image/jpeg")
        store.add(File(storage, "DCIM/Camera/2_clip.mp4"), TestMediaStore.VIDEO, "video/mp4")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private fun MainActivity.destination() = (supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
        as NavHostFragment).navController.currentDestination?.id

    /** Texts on screen, views and Compose nodes, each with what a tap on it does. */
    private fun shown(view: View, out: MutableMap<String, () -> Unit> = linkedMapOf()): Map<String, () -> Unit> {
        if (view.visibility != View.VISIBLE) return out
        (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { text ->
            val tap = generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable }
            out.putIfAbsent(text) { tap?.performClick() }
        }
        if (view is RootForTest) node(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), out)
        return out
    }

    private fun node(node: SemanticsNode, out: MutableMap<String, () -> Unit>, click: (() -> Unit)? = null) {
        val tap = node.config.getOrNull(SemanticsActions.OnClick)?.action?.let { { it(); Unit } } ?: click
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.putIfAbsent(it.text) { tap?.invoke() } }
        node.children.forEach { node(it, out, tap) }
    }

    private fun MainActivity.tap(text: String) {
        val screen = shown(window.decorView)
        (screen[text] ?: error("\"$text\" is not on screen: ${screen.keys}"))()
        idle()
    }

    @Test
    fun landingTabShowsSeededAlbumsAndTabsSwitch() {
        val activity = start()
        assertEquals(R.id.albumsFragment, activity.destination())
        val screen = shown(activity.window.decorView).keys
        assertTrue(screen.toString(), "Camera" in screen && "Screenshots" in screen)
        activity.tap(activity.getString(R.string.library))
        assertEquals(R.id.libraryFragment, activity.destination())
        activity.tap(activity.getString(R.string.albums))
        assertEquals(R.id.albumsFragment, activity.destination())
    }

    @Test
    fun openingAnAlbumShowsItsMedia() {
        val activity = start()
        activity.tap("Camera")
        assertEquals(R.id.albumInfoFragment, activity.destination())
        val screen = shown(activity.window.decorView).keys
        assertTrue(screen.toString(), "Camera" in screen)
    }

    @Test
    fun appStartRegistersNotificationChannels() {
        val activity = start()
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.toString(), AppNotifications.SCAN_COMPLETE in channels && AppNotifications.DELETE_COMPLETE in channels)
    }

    @Test
    fun proSheetOpensFromOrganizerScheduleAndStaysUnpaid() {
        val activity = start()
        activity.tap(activity.getString(R.string.settings))
        activity.tap("Auto organize")
        activity.tap("15 min")
        assertNotNull("no Pro sheet", activity.supportFragmentManager.findFragmentByTag(ProSheet.TAG))
        activity.tap("Subscribe")
        assertFalse(ProAccess.active)
    }
}
