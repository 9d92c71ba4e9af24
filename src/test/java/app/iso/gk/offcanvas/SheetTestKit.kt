package app.iso.gk.offcanvas

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.fragment.app.Fragment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getOrNull
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import app.iso.gk.main.FromStart
import app.iso.gk.ui.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps the view or Compose node (under [root]) whose text or description is [label], as a user would. */
internal fun tap(root: View, label: String) {
    fun find(node: SemanticsNode): SemanticsNode? {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        if (label in texts && c.contains(SemanticsActions.OnClick)) return node
        return node.children.firstNotNullOfOrNull(::find) ?: node.takeIf { label in texts }?.let { n ->
            generateSequence(n.parent) { it.parent }.firstOrNull { it.config.contains(SemanticsActions.OnClick) }
        }
    }
    fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    idle()
    views(root).firstOrNull { it.isShown && it.hasOnClickListeners() && ((it as? android.widget.TextView)?.text?.toString() == label || it.contentDescription == label) }
        ?.let { it.performClick(); idle(); return }
    val node = views(root).filterIsInstance<RootForTest>().firstNotNullOfOrNull { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        ?: error("nothing labelled $label on screen")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Compose nodes of every shown window, the top-most window first, each with the view that hosts it. */
private fun Activity.semantics(): Sequence<Pair<View, SemanticsNode>> {
    fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
    fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
    val roots = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + window.decorView
    return roots.asSequence().flatMap(::views).filterIsInstance<RootForTest>()
        .flatMap { root -> nodes(root.semanticsOwner.unmergedRootSemanticsNode).map { root as View to it } }
}

private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** The Compose node labelled [label], or its nearest ancestor that has [action] (null: the node itself). */
private fun Activity.located(label: String, action: SemanticsPropertyKey<*>?): Pair<View, SemanticsNode> =
    semantics().filter { label in it.second.labels() }
        .firstNotNullOfOrNull { (view, n) -> generateSequence(n) { it.parent }.firstOrNull { action == null || action in it.config }?.let { view to it } }
        ?: error("no $label to act on")

private fun Activity.node(label: String, action: SemanticsPropertyKey<*>): SemanticsNode = located(label, action).second

/** Scrolls the top-most scrolling list until a node labelled [label] is composed. */
internal fun Activity.scrollTo(label: String) {
    repeat(30) {
        if (semantics().any { label in it.second.labels() }) return
        semantics().first { SemanticsActions.ScrollBy in it.second.config }.second.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f)
        idle()
    }
    error("$label never scrolled into view")
}

internal fun Activity.longPress(label: String) {
    node(label, SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!.invoke()
    idle()
}

internal fun Activity.type(label: String, text: String) {
    node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle()
}

/** Taps a Compose node on any shown window, Compose dialogs included. */
internal fun Activity.press(label: String) {
    node(label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** The MainActivity on screen now (a theme change or a profile switch recreates it). */
internal fun shownMain(): MainActivity = FromStart.await {
    ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).filterIsInstance<MainActivity>().firstOrNull()
}

/** A long press on the grid tile whose Compose text is [text], as the user holds a tile. */
internal fun Activity.holdView(text: String) {
    val (host, _) = FromStart.await { runCatching { located(text, null) }.getOrNull() }
    generateSequence(host) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
    idle()
}

/** A long press on the first media tile of [album]'s grid (each tile's frame keeps its view holder in its tag). */
internal fun holdTile(album: Fragment) {
    FromStart.await { FromStart.tiles(album.requireView()).firstOrNull() }.performLongClick()
    idle()
}
