package app.iso.gk.main

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Looks at a screen as a user does (native graphics): prints each view shown with its place and size in its window,
 * saves the screen as target/screens/<name>.png, and touches a control at its centre, as a finger does.
 */
object ScreenLook {
    /** The activity's windows on screen, the bottom one first (the activity, then its dialogs and popups). */
    private fun Activity.windowRoots(): List<View> = listOf(window.decorView) +
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { root ->
            root !== window.decorView && root.isShown && generateSequence(root.context) { (it as? ContextWrapper)?.baseContext }.any { it === this }
        }

    /** Prints the views of every window with their bounds, saves the picture and returns what [problems] finds. */
    fun Activity.look(name: String): List<String> {
        FromStart.idle()
        val roots = windowRoots()
        val screen = Rect(0, 0, window.decorView.width, window.decorView.height)
        val bitmap = Bitmap.createBitmap(screen.width().coerceAtLeast(1), screen.height().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); root.draw(canvas); canvas.restore()
        }
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen $name")
        roots.forEach { print(it, 1) }
        return roots.flatMap { problems(it, screen, it) }
    }

    private fun print(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val at = IntArray(2).also(view::getLocationOnScreen)
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        println("  ".repeat(depth) + listOfNotNull(view.javaClass.simpleName, id?.let { "#$it" }, text?.let { "\"$it\"" },
            view.contentDescription?.let { "[$it]" }, "(${at[0]},${at[1]} ${view.width}x${view.height})", "clickable".takeIf { view.isClickable }).joinToString(" "))
        if (view is RootForTest) node(view.semanticsOwner.rootSemanticsNode, depth + 1)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }

    private fun node(node: SemanticsNode, depth: Int) {
        val words = listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" })
        if (words.isNotEmpty()) println("  ".repeat(depth) + "compose " + words.joinToString(" ") + " " + node.boundsInWindow)
        node.children.forEach { node(it, depth + 1) }
    }

    /** Controls and texts shown that have no size, have their centre off the screen, or (a button) show neither image nor word. */
    fun problems(view: View, screen: Rect, root: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val at = IntArray(2).also(view::getLocationOnScreen)
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val what = "${view.javaClass.simpleName}${id?.let { "#$it" } ?: ""}${(view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""}"
        val shows = view.isClickable || (view as? TextView)?.text?.isNotBlank() == true
        val own = when {
            !shows -> null
            view.width == 0 || view.height == 0 -> "$what is ${view.width}x${view.height} px"
            // Scrolled out of a list or strip is not off the screen: the user scrolls to it.
            !screen.contains(at[0] + view.width / 2, at[1] + view.height / 2) && !scrolls(view) -> "$what is off the screen at (${at[0]},${at[1]} ${view.width}x${view.height})"
            view.isClickable && view is android.widget.ImageView && view.drawable == null -> "$what shows no image or word"
            else -> taker(root, at[0] + view.width / 2, at[1] + view.height / 2)?.takeIf { view.isClickable && shows(view) && !within(it, view) && !within(view, it) && !emptyState(it) }
                ?.let { "$what is covered by ${it.javaClass.simpleName}${if (it.id > 0) "#" + runCatching { it.resources.getResourceEntryName(it.id) }.getOrDefault("") else ""}" }
        }
        val inside = if (view is ViewGroup && view.width > 0 && view.height > 0) (0 until view.childCount).flatMap { problems(view.getChildAt(it), screen, root) } else emptyList()
        return listOfNotNull(own) + inside
    }

    /** A control that shows something (a word, an image, a shape, or rows inside), not a bare catcher of touches. */
    private fun shows(view: View) = view is ViewGroup || view.background != null || (view as? android.widget.ImageView)?.drawable != null || (view as? TextView)?.text?.isNotBlank() == true

    /** The empty state a screen shows when it has nothing to list; it covers the screen on purpose. */
    private fun emptyState(view: View) = generateSequence(view) { it.parent as? View }.any { it.id == app.iso.gk.R.id.layoutNoData }

    private fun within(view: View, group: View) = generateSequence(view) { it.parent as? View }.any { it === group }

    /** The view a touch at ([x],[y]) on the screen goes to: the top-most one there that takes touches, as Android hands it on. */
    private fun taker(view: View, x: Int, y: Int): View? {
        val at = IntArray(2).also(view::getLocationOnScreen)
        if (view.visibility != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.width || y >= at[1] + view.height) return null
        if (view is ViewGroup) (0 until view.childCount).map(view::getChildAt).withIndex()
            .sortedWith(compareByDescending<IndexedValue<View>> { it.value.z }.thenByDescending { it.index })
            .firstNotNullOfOrNull { taker(it.value, x, y) }?.let { return it }
        // A Compose view takes a touch only where one of its nodes handles touches (a plain text lets it through).
        if (view is RootForTest) return view.takeIf { takesTouch(view.semanticsOwner.unmergedRootSemanticsNode, x, y, view.rootView) }
        return view.takeIf { it.isClickable || it.isLongClickable }
    }

    private fun takesTouch(node: SemanticsNode, x: Int, y: Int, window: View): Boolean {
        val at = IntArray(2).also(window::getLocationOnScreen)
        val b = node.boundsInWindow
        val handles = listOf(SemanticsActions.OnClick, SemanticsActions.OnLongClick, SemanticsActions.ScrollBy, SemanticsActions.SetProgress).any { it in node.config }
        return (handles && x >= at[0] + b.left && x < at[0] + b.right && y >= at[1] + b.top && y < at[1] + b.bottom) ||
            node.children.any { takesTouch(it, x, y, window) }
    }

    private fun scrolls(view: View) = generateSequence(view.parent as? View) { it.parent as? View }
        .any { it.canScrollVertically(1) || it.canScrollVertically(-1) || it.canScrollHorizontally(1) || it.canScrollHorizontally(-1) }

    /** Touches what shows [text] (in [inside], or the top-most window) at its centre (down, then up), as a finger does; fails when it has no size, lies off the screen or another view takes the touch. */
    fun Activity.touch(text: String, inside: View? = null) {
        val (root, view, x, y) = FromStart.await {
            inside?.let { place(it.rootView, it, text) } ?: windowRoots().reversed().firstNotNullOfOrNull { root -> place(root, root, text) }
        }
        touch(root, view, x, y, "\"$text\"")
    }

    /** Touches [view] (e.g. a media tile, which shows no word) at its centre. */
    fun touch(view: View) {
        check(view.isShown && view.width > 0 && view.height > 0) { "$view is not shown or has no size" }
        val at = IntArray(2).also(view::getLocationInWindow)
        touch(view.rootView, view, at[0] + view.width / 2, at[1] + view.height / 2, view.toString())
    }

    private fun touch(root: View, view: View?, x: Int, y: Int, text: String) {
        check(Rect(0, 0, root.width, root.height).contains(x, y)) { "$text lies off the screen at ($x,$y)" }
        val at = IntArray(2).also(root::getLocationOnScreen)
        taker(root, at[0] + x, at[1] + y)?.let { check(view == null || within(it, view) || within(view, it)) { "$text is covered by $it" } }
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        FromStart.idle()
    }

    private data class Spot(val root: View, val view: View?, val x: Int, val y: Int)

    /** The window and centre of the view or Compose node showing [text] (its word or description), when it has a size. */
    private fun place(root: View, view: View, text: String): Spot? {
        if (view.visibility != View.VISIBLE) return null
        val words = listOfNotNull((view as? TextView)?.text?.toString(), view.contentDescription?.toString())
        if (text in words && view.width > 0 && view.height > 0) {
            val at = IntArray(2).also(view::getLocationInWindow)
            return Spot(root, view, at[0] + view.width / 2, at[1] + view.height / 2)
        }
        if (view is RootForTest) {
            view.measureAndLayoutForTest()
            fun find(n: SemanticsNode): SemanticsNode? = n.takeIf {
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).contains(text)
                    && n.boundsInWindow.width > 0 && n.boundsInWindow.height > 0
            } ?: n.children.firstNotNullOfOrNull(::find)
            find(view.semanticsOwner.unmergedRootSemanticsNode)?.boundsInWindow?.center?.let { return Spot(root, view, it.x.toInt(), it.y.toInt()) }
        }
        return (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { place(root, g.getChildAt(it), text) } }
    }
}
