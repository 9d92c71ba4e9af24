package app.iso.gk.main

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Tests start the program as Android does (App, then MainActivity) on media they put in the test
 * MediaStore, then reach each job by tapping what the screen shows.
 */
object FromStart {
    val storage: File get() = Environment.getExternalStorageDirectory()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    fun <T> await(read: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            read()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /** Grants media access, puts [seed]'s media in the MediaStore and launches MainActivity. */
    fun start(seed: TestMediaStore.() -> Unit = {}): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
        )
        TestMediaStore.install().seed()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Launches the activity [from] last started, with that intent, as Android would. */
    fun <A : Activity> next(from: Activity, type: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    fun MainActivity.destination() = navHost().navController.currentDestination?.id

    fun MainActivity.navHost() = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as NavHostFragment

    inline fun <reified F : Fragment> MainActivity.shownFragment(): F = await {
        navHost().childFragmentManager.primaryNavigationFragment as? F
    }

    /** Texts on screen (views and Compose nodes, the top-most sheet first), each with what a tap on it does. */
    fun Activity.onScreen(): Map<String, () -> Unit> {
        val fragments = (this as? AppCompatActivity)?.supportFragmentManager?.let { dialogs(it) }.orEmpty()
        val plain = ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === this }.mapNotNull { it.window?.decorView }
        val windows = plain.reversed() + fragments.mapNotNull { it.dialog?.window?.decorView }.reversed() + window.decorView
        return linkedMapOf<String, () -> Unit>().also { out -> windows.forEach { shown(it, out) } }
    }

    fun Activity.tap(text: String) {
        val screen = onScreen()
        (screen[text] ?: error("\"$text\" is not on screen: ${screen.keys}"))()
        idle()
    }

    private fun owner(c: android.content.Context?): android.content.Context? = if (c is android.content.ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    private fun shown(view: View, out: MutableMap<String, () -> Unit>) {
        if (view.visibility != View.VISIBLE) return
        val tap = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }
        (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it) { tap?.performClick() } }
        view.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it) { tap?.performClick() } }
        if (view is RootForTest) node(view.semanticsOwner.unmergedRootSemanticsNode, out) { tap?.performClick() }
        if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), out)
    }

    private fun node(node: SemanticsNode, out: MutableMap<String, () -> Unit>, click: (() -> Unit)?) {
        val tap = node.config.getOrNull(SemanticsActions.OnClick)?.action?.let { { it(); Unit } } ?: click
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out.putIfAbsent(it.text) { tap?.invoke() } }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out.putIfAbsent(it) { tap?.invoke() } }
        node.children.forEach { node(it, out, tap) }
    }
}
