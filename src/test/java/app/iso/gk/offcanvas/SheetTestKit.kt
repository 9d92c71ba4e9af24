package app.iso.gk.offcanvas

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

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
