/*
 * Gives header buttons a centred circular background. apply builds the hover, focus, ripple and
 * mask ovals for one view. bindHeaders reruns a tree walk on every global layout of root until the
 * owner is destroyed. visit finds visible ImageButtons, or the listed header layouts, inside an
 * AppBarLayout and applies circles no larger than 48 dp. Sizes are cached in a weak map, so each
 * view is restyled only when its size changes.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import com.google.android.material.appbar.AppBarLayout
import java.util.WeakHashMap

object ViewerActionCircles {
    fun apply(view: View, diameter: Int) {
        // The insets centre the circle; e.g. a 120×96 view with diameter 96 gets insetX 12 and
        // insetY 0, and bubble leaves 12 on the right.
        val insetX = (view.width - diameter) / 2
        val insetY = (view.height - diameter) / 2
        val list = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_hovered),
                bubble(view, diameter, insetX, insetY, color(view, R.color.media_hover))
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                bubble(view, diameter, insetX, insetY, color(view, R.color.media_hover))
            )
            // The empty state set matches any state, so it must come after hovered and focused, or
            // it would hide them.
            addState(
                IntArray(0),
                bubble(view, diameter, insetX, insetY, Color.TRANSPARENT)
            )
        }
        // Padding is saved because replacing the background can reset it from the new drawable's
        // padding; it is restored right after.
        val padding = intArrayOf(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
        view.background = RippleDrawable(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    IntArray(0)
                ),
                intArrayOf(color(view, R.color.media_ripple), Color.TRANSPARENT)
            ),
            list,
            bubble(view, diameter, insetX, insetY, Color.WHITE)
        )
        view.setPadding(padding[0], padding[1], padding[2], padding[3])
    }

    private fun bubble(
        view: View,
        diameter: Int,
        insetX: Int,
        insetY: Int,
        background: Int
    ) = InsetDrawable(
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(background)
        },
        insetX,
        insetY,
        view.width - diameter - insetX,
        view.height - diameter - insetY
    )

    private fun color(view: View, id: Int) =
        ContextCompat.getColor(view.context, id)

    fun bindHeaders(
        owner: LifecycleOwner,
        root: View
    ) {
        // Weak keys let views that leave the hierarchy be collected without clearing the map.
        val sizes = WeakHashMap<View, List<Int>>()
        val buttons = setOf(
            R.id.layoutHeaderMusic,
            R.id.layoutHeaderPhotos,
            R.id.layoutHeaderVideos
        )
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            visit(buttons, sizes, root)
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The listener is removed only while the observer is alive, because a dead
                // ViewTreeObserver throws when used.
                if (root.viewTreeObserver.isAlive) {
                    root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                }
            }
        })
    }

    // Applies circles to buttons inside an AppBarLayout, re-applying only when a view's size changes.
    private fun visit(
        ids: Set<Int>,
        sizes: WeakHashMap<View, List<Int>>,
        view: View,
        ancestor: Boolean = false
    ) {
        val header = ancestor || view is AppBarLayout
        if (
            header &&
            view.visibility == View.VISIBLE &&
            (view is ImageButton || view.id in ids) &&
            view.width > 0 &&
            view.height > 0
        ) {
            // E.g. at density 2.625 the cap is 126 px, so a 168×147 button gets a 126 px circle.
            val diameter = minOf(
                view.width,
                view.height,
                (48 * view.resources.displayMetrics.density).toInt()
            )
            val key = listOf(view.width, view.height, diameter)
            if (sizes[view] != key) {
                sizes[view] = key
                apply(view, diameter)
            }
        }
        // RecyclerView subtrees are skipped, and every descendant of an AppBarLayout inherits
        // header as true.
        if (view is ViewGroup && view !is RecyclerView) {
            for (index in 0 until view.childCount) {
                visit(ids, sizes, view.getChildAt(index), header)
            }
        }
    }
}
