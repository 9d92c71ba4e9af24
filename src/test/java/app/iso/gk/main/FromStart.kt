package app.iso.gk.main

import android.app.Activity
import android.content.ContextWrapper
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Tests start the program as Android does (App, then MainActivity) on media they put in the test
 * MediaStore, then reach each job by tapping what the screen shows.
 */
object FromStart {
    val storage: File get() = Environment.getExternalStorageDirectory()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    fun <T> await(tries: Int = 300, read: () -> T?): T {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            read()?.let { return it }
            // Background work (IO, the media index) needs real time too, more on a loaded machine.
            Thread.sleep(40)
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
        val intent = runCatching { await { shadowOf(from).nextStartedActivity } }.getOrNull() ?: error("nothing was started")
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** The activity in front now, e.g. the one the app made when it recreated the activity a test held. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> resumed(): A = await { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).singleOrNull() as A? }

    fun MainActivity.destination() = navHost().navController.currentDestination?.id

    fun MainActivity.navHost() = supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment) as NavHostFragment

    inline fun <reified F : Fragment> MainActivity.shownFragment(): F = await {
        navHost().childFragmentManager.primaryNavigationFragment as? F
    }

    /** Texts on screen (views and Compose nodes, the top-most sheet first), each with what a tap on it does. */
    fun Activity.onScreen(): Map<String, () -> Unit> =
        linkedMapOf<String, () -> Unit>().also { out -> windows().forEach { shown(it, out) } }

    /** Windows on screen, the top-most first: Compose and plain dialogs, dialog fragments, then the activity. */
    private fun Activity.windows(): List<View> {
        val fragments = (this as? AppCompatActivity)?.supportFragmentManager?.let { dialogs(it) }.orEmpty()
        val dialogs = fragments.mapNotNull { it.dialog?.window?.decorView }.reversed()
        val shownDialogs = ShadowDialog.getShownDialogs().filter { d -> d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === this } }.mapNotNull { it.window?.decorView }
        // Compose dialogs and popups are windows of their own, above the rest.
        val others = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { root ->
            root !in dialogs && root !== window.decorView && generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.any { it === this }
        }
        return (others.reversed() + shownDialogs.reversed() + dialogs + window.decorView).distinct()
    }

    /** Types [text] into the top-most text field on screen (a Compose text field or an EditText). */
    fun Activity.type(text: String) {
        (windows().firstNotNullOfOrNull { field(it) } ?: error("no text field on screen: ${onScreen().keys}"))(text)
        idle()
    }

    private fun field(view: View): ((String) -> Unit)? = when {
        view.visibility != View.VISIBLE -> null
        view is EditText -> { text: String -> view.setText(text) }
        view is RootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }
            .flatten().firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.SetText)?.action }
            ?.let { set -> { text: String -> set(AnnotatedString(text)); Unit } }
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
        else -> null
    }

    /** Texts [this] view and its children show. */
    fun View.texts(): Set<String> = linkedMapOf<String, () -> Unit>().also { shown(this, it) }.keys

    /** The list rows under [view]: each RecyclerView holder's item view (a grid tile keeps its holder in its tag). */
    fun tiles(view: View): List<View> = listOfNotNull((view.tag as? RecyclerView.ViewHolder)?.itemView) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tiles(g.getChildAt(it)) } }.orEmpty())

    /** Taps what shows [text] inside this view only (e.g. one pane of a split screen). */
    fun View.tap(text: String) {
        val found = linkedMapOf<String, () -> Unit>().also { shown(this, it) }
        (found[text] ?: error("\"$text\" is not in the view: ${found.keys}"))()
        idle()
    }

    fun Activity.tap(text: String) {
        // On a phone the header keeps its actions in a panel that opens from the toolbar: a user opens it to reach one.
        if (text !in onScreen() && runCatching { await(20) { onScreen()[text] } }.isFailure) onScreen()["Show header actions"]?.let { it(); idle() }
        // What a screen lists may fill in from background work (albums, tiles, devices): wait for the text as a user would.
        (onScreen()[text] ?: runCatching { await { onScreen()[text] } }.getOrElse { error("\"$text\" is not on screen: ${onScreen().keys}") })()
        idle()
    }

    /** Holds a finger on what shows [text] (views, or Compose nodes with a long-click action) in the activity's window. */
    fun Activity.longTap(text: String) {
        val presses = linkedMapOf<String, () -> Unit>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            val press = generateSequence(view) { it.parent as? View }.firstOrNull { it.isLongClickable }
            listOfNotNull((view as? TextView)?.text, view.contentDescription).map { it.toString() }
                .forEach { presses.putIfAbsent(it) { press?.performLongClick() } }
            if (view is RootForTest) longNode(view.semanticsOwner.unmergedRootSemanticsNode, presses) { press?.performLongClick() }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // The grids fill in from background work: wait for the text as a user would.
        val press = runCatching { await { presses.clear(); walk(window.decorView); presses[text] } }
            .getOrElse { error("\"$text\" is not on screen: ${presses.keys}") }
        press()
        idle()
    }

    private fun longNode(node: SemanticsNode, out: MutableMap<String, () -> Unit>, press: (() -> Unit)?) {
        val hold = node.config.getOrNull(SemanticsActions.OnLongClick)?.action?.let { { it(); Unit } } ?: press
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).forEach { out.putIfAbsent(it) { hold?.invoke() } }
        node.children.forEach { longNode(it, out, hold) }
    }

    /** The Compose node described as [description] (the top-most sheet first). */
    fun Activity.node(description: String): SemanticsNode {
        val fragments = (this as? AppCompatActivity)?.supportFragmentManager?.let { dialogs(it) }.orEmpty()
        fun roots(view: View): List<RootForTest> = listOfNotNull(view as? RootForTest) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty())
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        return (fragments.mapNotNull { it.dialog?.window?.decorView } + window.decorView).flatMap(::roots)
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    /** Runs the accessibility action [label] of the Compose node described as [description] (e.g. a drag handle's "Move down"). */
    fun Activity.accessibilityAction(description: String, label: String) {
        node(description).config[SemanticsActions.CustomActions].first { it.label == label }.action()
        idle()
    }

    /** Types [text] into the field labelled [label] (a view's hint or a Compose text field's label). */
    fun Activity.enter(label: String, text: String) {
        val fragments = (this as? AppCompatActivity)?.supportFragmentManager?.let { dialogs(it) }.orEmpty()
        val windows = ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView } + fragments.mapNotNull { it.dialog?.window?.decorView } + window.decorView
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun labelled(n: SemanticsNode): Boolean = n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true || n.children.any(::labelled)
        fun field(n: SemanticsNode): SemanticsNode? = n.takeIf { SemanticsActions.SetText in n.config && labelled(n) } ?: n.children.firstNotNullOfOrNull(::field)
        val all = windows.asSequence().flatMap(::views)
        all.filterIsInstance<EditText>().firstOrNull { it.isShown && it.hint?.toString() == label }?.let { it.setText(text); idle(); return }
        val node = all.filterIsInstance<RootForTest>().firstNotNullOfOrNull { field(it.semanticsOwner.unmergedRootSemanticsNode) } ?: error("no field \"$label\"")
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    private fun shown(view: View, out: MutableMap<String, () -> Unit>) {
        if (view.visibility != View.VISIBLE) return
        val tap = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable }
        (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it) { tap?.performClick() } }
        view.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(it) { tap?.performClick() } }
        // Robolectric draws nothing, so Compose's own relayout (run while drawing) is done here: lazy rows appear.
        if (view is RootForTest) view.measureAndLayoutForTest()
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
