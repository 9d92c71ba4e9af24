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
        val tap = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }
        (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it) { tap?.performClick() } }
        if (view is RootForTest) node(view.semanticsOwner.unmergedRootSemanticsNode, out) { tap?.performClick() }
        if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), out)
        return out
    }

    private fun node(node: SemanticsNode, out: MutableMap<String, () -> Unit>, click: (() -> Unit)? = null) {
        val tap = node.config.getOrNull(SemanticsActions.OnClick)?.action?.let { { it(); Unit } } ?: click
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.putIfAbsent(it.text) { tap?.invoke() } }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out.putIfAbsent(it) { tap?.invoke() } }
        node.children.forEach { node(it, out, tap) }
    }

    private fun MainActivity.shownTexts() = onScreen().keys

    private fun MainActivity.onScreen(): Map<String, () -> Unit> {
        // The top-most sheet first, then the activity's own window.
        val windows = supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>()
            .mapNotNull { it.dialog?.window?.decorView }.reversed() + window.decorView
        return linkedMapOf<String, () -> Unit>().also { out -> windows.forEach { shown(it, out) } }
    }

    private fun MainActivity.tap(text: String) {
        val screen = onScreen()
        (screen[text] ?: error("\"$text\" is not on screen: ${screen.keys}"))()
        idle()
    }

    @Test
    fun appStartRegistersNotificationChannels() {
        val activity = start()
        val channels = activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertTrue(channels.toString(), AppNotifications.SCAN_COMPLETE in channels && AppNotifications.DELETE_COMPLETE in channels)
    }

    @Test
    fun proSheetShowsWhatProAddsAndStaysUnpaid() {
        val activity = start()
        ProSheet.showOnce(activity.supportFragmentManager)
        idle()
        activity.tap("Subscribe")
        val screen = activity.shownTexts()
        assertTrue(screen.toString(), "• No ads" in screen)
        assertFalse(ProAccess.active)
    }
}
