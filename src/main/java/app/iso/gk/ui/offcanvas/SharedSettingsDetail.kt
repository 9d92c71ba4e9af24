/*
 * Mounts a full-width Compose settings detail page at the end of a LinearLayout, rendered by the
 * shared SettingsDetailContent, and moves existing Android views into it. Title and back text
 * styling, the divider color and the close icon tint come from throwaway TextViews and theme
 * attributes, so the page follows the current theme. The back and close actions both run the same
 * callback.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsDetailContent
import com.google.android.material.color.MaterialColors

/** Adds a Compose settings detail page built on the shared SettingsDetailContent. */
object SharedSettingsDetail {
    /**
     * Each call appends another ComposeView to parent and never replaces an earlier one. Each view
     * in controls is detached from its current parent and shown inside the page in array order.
     */
    fun add(parent: LinearLayout, title: String, controls: Array<View>, back: () -> Unit) {
        val context = parent.context
        // These TextViews are never attached. They only supply the theme's default text color and
        // typeface, at 22sp for the title and 16sp for the back label.
        val titleView = TextView(context).apply { textSize = 22f }
        val backView = TextView(context).apply { textSize = 16f }
        // The divider is the theme's secondary text color at 12% alpha.
        val divider = Color(MaterialColors.getColor(parent, android.R.attr.textColorSecondary))
            .copy(alpha = 0.12f)
        // An Android View can have only one parent. Detaching each control here lets it be hosted
        // later inside the Compose content.
        controls.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        parent.addView(
            ComposeView(context).apply {
                id = View.generateViewId()
                // The composition is disposed when the view leaves the window, so re-attaching the
                // view starts a fresh composition.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    val density = LocalDensity.current
                    // Both onBack and onClose receive back, so the two buttons act the same.
                    SettingsDetailContent(
                        title = title,
                        titleStyle = titleView.styleOf(density),
                        backStyle = backView.styleOf(density),
                        divider = divider,
                        onBack = back,
                        onClose = back,
                        closeIcon = {
                            Icon(
                                painterResource(R.drawable.ic_close),
                                null,
                                Modifier.size(24.dp),
                                Color(titleView.currentTextColor),
                            )
                        },
                    ) {
                        // The factory detaches the child a second time. The view may have been
                        // re-parented since the first removal, and adding a view that still has a
                        // parent throws.
                        controls.forEach { child ->
                            AndroidView(factory = {
                                (child.parent as? ViewGroup)?.removeView(child)
                                child
                            })
                        }
                    }
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
    /**
     * Converts the TextView's pixel text size back to sp. For example, 22sp at density 2 with font
     * scale 1 is stored as 44px, and toSp turns it back into 22sp.
     */
    private fun TextView.styleOf(density: Density) = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )
}
