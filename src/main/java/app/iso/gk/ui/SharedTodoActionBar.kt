/*
 * Builds a bar of six labeled actions on the shared ToolActionBar, taking label and icon styling
 * from the context's theme and painting the theme's window background behind it. A TextView that
 * is never displayed supplies the label color, typeface and size. Each label string also serves as
 * the action key: one when block maps a key to its callback and another maps it to an icon. Any
 * key that neither block knows falls to More in both.
 */
package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.ToolAction
import app.obvoto.shared.controls.ToolActionBar
import com.google.android.material.color.MaterialColors

@Composable
fun SharedTodoActionBar(
    c: Context,
    onSync: () -> Unit,
    onTask: () -> Unit,
    onAttach: () -> Unit,
    onVoice: () -> Unit,
    onLink: () -> Unit,
    onMore: () -> Unit,
) {
    // Label view used to pick up the theme's text color, size and typeface.
    val labelView = remember(c) { TextView(c).apply { textSize = 10f } }
    // Resolves colorOnSurface against the label view, so every icon's tint follows the theme of
    // the given context.
    val tint = Color(MaterialColors.getColor(labelView, R.attr.colorOnSurface))

    // Each action is identified by its label.
    val items = listOf("Sync", "Task", "Attach", "Voice", "Link", "More").map { label ->
        ToolAction(key = label, label = label)
    }

    // Matching is on the exact label strings built above; a label changed here but not in both
    // when blocks sends its clicks to onMore and shows the More icon.
    ToolActionBar(
        actions = items,
        onAction = { id ->
            when (id) {
                "Sync" -> onSync()
                "Task" -> onTask()
                "Attach" -> onAttach()
                "Voice" -> onVoice()
                "Link" -> onLink()
                else -> onMore()
            }
        },
        modifier = sharedPageBackground(c),
        labelStyle = TextStyle(
            color = Color(labelView.currentTextColor),
            fontFamily = FontFamily(labelView.typeface),
            fontSize = with(LocalDensity.current) {
                // TextView.textSize returns pixels even though it was set as 10 sp, so it is
                // converted back with the current density. For example, 10 sp at density 2 and
                // font scale 1 reads as 20 px and returns 10 sp.
                labelView.textSize.toSp()
            },
        ),
        icon = { id, _ ->
            val iconRes =
                when (id) {
                    "Sync" -> R.drawable.ic_device_sync
                    "Task" -> R.drawable.ic_plus
                    "Attach" -> R.drawable.ic_photo
                    "Voice" -> R.drawable.ic_microphone
                    "Link" -> R.drawable.ic_link
                    else -> R.drawable.ic_more
                }
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size(24.dp),
            )
        },
    )
}

// Draws the theme's window background behind the content.
@Composable
fun sharedPageBackground(c: Context): Modifier {
    // Keyed on the context, so attributes are read once and the same drawable is reused across
    // recompositions.
    val windowBackground = remember(c) {
        val attrs = c.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        try {
            // Returns null when the theme defines no window background; the safe call below then
            // skips drawing.
            attrs.getDrawable(0)
        } finally {
            // Recycling in finally returns the TypedArray even if reading the drawable throws.
            attrs.recycle()
        }
    }
    return Modifier.drawBehind {
        windowBackground?.apply {
            // Bounds are reset on every draw to the current element size, so the shared drawable
            // always fills whatever it is drawn behind.
            setBounds(0, 0, size.width.toInt(), size.height.toInt())
        }?.draw(drawContext.canvas.nativeCanvas)
    }
}
