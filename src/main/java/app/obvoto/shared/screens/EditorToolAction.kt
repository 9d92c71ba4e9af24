package app.obvoto.shared.screens

import androidx.compose.ui.graphics.Color

/**
 * One action button shown in an editor toolbar.
 *
 * @param T The action key type.
 * @property key                Typed identifier of the action.
 * @property label              Visible text label.
 * @property enabled            Whether the button is interactive.
 * @property accessibilityLabel Optional accessibility label; null = none.
 * @property onLongClick        Optional long-press handler; null = no long-press.
 * @property labelColor         Optional custom label color; null = none.
 */
data class EditorToolAction<T>(
    val key: T,
    val label: String,
    val enabled: Boolean = true,
    val accessibilityLabel: String? = null,
    val onLongClick: (() -> Unit)? = null,
    val labelColor: Color? = null,
)
