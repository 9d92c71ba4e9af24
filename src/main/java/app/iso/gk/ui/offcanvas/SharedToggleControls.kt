/*
 * Builds Compose toggle rows and places them inside View-based layouts. The add overloads wrap
 * create's ComposeView and append it to a LinearLayout at full width. compact and toolbarSwitch
 * make a label-free switch for toolbars. Content seeds a remembered checked state from read,
 * resets it whenever refreshVersion changes, and sends taps through updateState, which asks
 * beforeChange, calls change and then re-reads the real value. With alternateTitle set, two rows
 * form a pair where the alternate row shows the inverse value.
 */
package app.iso.gk.ui.offcanvas

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.SettingsToggleRow
import com.google.android.material.color.MaterialColors

internal object SharedToggleControls {
    /**
     * Menu overload: it defaults parent to menu.column and minHeight to 56 instead of 48. It
     * cannot pass enabledState, so that stays null and only enabled applies.
     */
    fun add(
        menu: GroupedMenuUi,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 56,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        parent: LinearLayout = menu.column,
        refreshVersion: State<Int>? = null,
        change: (Boolean) -> Unit
    ) = add(parent, title, read, enabled, beforeChange, minHeight, alternateTitle,
            textReference, refreshVersion, change = change)

    fun add(
        parent: LinearLayout,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 48,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        change: (Boolean) -> Unit
    ) {
        // Each call appends one ComposeView after the parent's existing children, at full width
        // and wrap-content height.
        parent.addView(
            create(
                parent, title, read, enabled, beforeChange, minHeight, alternateTitle,
                textReference, refreshVersion, enabledState, change = change
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * Compose switch for toolbars. It has an empty title and passes the
     * description to the row instead.
     */
    fun compact(
        anchor: View,
        description: String,
        read: () -> Boolean,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        change: (Boolean) -> Unit
    ): ComposeView = create(
        anchor = anchor,
        title = "",
        read = read,
        refreshVersion = refreshVersion,
        enabledState = enabledState,
        compactDescription = description,
        change = change
    )

    /**
     * Container for compact toolbar switches. Before it is attached it
     * measures a 52×48dp area plus padding; once attached it lays the switch
     * out again.
     */
    fun toolbarSwitch(
        anchor: View,
        description: String,
        read: () -> Boolean,
        refreshVersion: State<Int>? = null,
        change: (Boolean) -> Unit
    ): View {
        // enabledState is not passed here and enabled keeps its default of true, so a toolbar
        // switch is always enabled.
        val switchView = compact(
            anchor = anchor,
            description = description,
            read = read,
            refreshVersion = refreshVersion,
            change = change
        )
        return object : FrameLayout(anchor.context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Until attached, a fixed size is reported, and resolveSize then limits it to the
                // parent's spec.
                if (!isAttachedToWindow) {
                    val density = resources.displayMetrics.density
                    // Adding 0.5f rounds to the nearest pixel. At density 2.625, 52 × 2.625 =
                    // 136.5, plus 0.5 gives 137px, and 48 × 2.625 = 126.0 gives 126px.
                    val width = (52 * density + 0.5f).toInt()
                    val height = (48 * density + 0.5f).toInt()
                    setMeasuredDimension(
                        resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                        resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
                    )
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                }
            }

            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                // This runs after the current pass. The attachment check skips the work if the
                // holder was detached in the meantime. forceLayout on both views marks them dirty,
                // so requestLayout measures the switch again through super.onMeasure instead of
                // keeping the pre-attach fixed size.
                post {
                    if (isAttachedToWindow) {
                        switchView.forceLayout()
                        forceLayout()
                        requestLayout()
                    }
                }
            }
        }.also { holder ->
            holder.addView(
                switchView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    private fun create(
        anchor: View,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 48,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        compactDescription: String? = null,
        change: (Boolean) -> Unit
    ) = ComposeView(anchor.context).apply {
        // Each toggle gets its own id, so several rows in one hierarchy never share an id.
        id = View.generateViewId()
        // Leaving the window disposes the composition. Reattaching composes again, which recreates
        // the remembered state and calls read() afresh.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
        )
        setContent {
            Content(
                anchor, title, read, enabled, beforeChange, minHeight,
                alternateTitle, textReference, refreshVersion, enabledState,
                compactDescription, change
            )
        }
    }

    @Composable
    fun Content(
        anchor: View,
        title: String,
        read: () -> Boolean,
        enabled: Boolean = true,
        beforeChange: (Boolean) -> Boolean = { true },
        minHeight: Int = 48,
        alternateTitle: String? = null,
        textReference: TextView? = null,
        refreshVersion: State<Int>? = null,
        enabledState: State<Boolean>? = null,
        compactDescription: String? = null,
        change: (Boolean) -> Unit
    ) {
        // Theme attributes are resolved against the anchor view, so the row follows that view's
        // theme.
        fun color(attr: Int) = Color(MaterialColors.getColor(anchor, attr))

        // A given textReference supplies the row text color, size and typeface. Without one, a
        // 16sp TextView on the anchor's context supplies the defaults. Both are kept across
        // recompositions for the same anchor and reference.
        val textSource = remember(anchor, textReference) {
            textReference ?: TextView(anchor.context).apply { textSize = 16f }
        }
        val primary = color(R.attr.colorPrimary)
        val onPrimary = color(R.attr.colorOnPrimary)
        val unchecked = color(R.attr.colorSurfaceVariant)
        val uncheckedThumb = color(R.attr.colorOnSurfaceVariant)
        val outline = color(R.attr.colorOutline)
        // Color, size and typeface are copied from textSource when this recomposes, so later style
        // changes on textReference appear only after the next recomposition.
        val rowStyle = TextStyle(
            color = Color(textSource.currentTextColor),
            fontSize = with(LocalDensity.current) { textSource.textSize.toSp() },
            fontFamily = FontFamily(textSource.typeface)
        )
        // Reading value subscribes this composable to refreshVersion. Bumping it changes the
        // remember key, which discards checkedState and seeds it again from read().
        val refreshKey = refreshVersion?.value
        val checkedState = remember(refreshKey) { mutableStateOf(read()) }
        // When enabledState is given, its current value overrides the enabled parameter.
        val rowEnabled = enabledState?.value ?: enabled
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Paired mode shows the alternate row as the inverse. For example, if read() is true,
            // the main row is on and the alternate row is off. Turning the alternate row on
            // requests false, while turning it off is ignored, so one of the two stays on.
            if (alternateTitle != null) {
                val alternateChecked = remember(read, beforeChange, change, checkedState) {
                    { wantsAlternate: Boolean ->
                        if (wantsAlternate) {
                            updateState(read, beforeChange, change, checkedState, checked = false)
                        }
                    }
                }
                SettingsToggleRow(
                    title = alternateTitle,
                    checked = !checkedState.value,
                    enabled = rowEnabled,
                    textStyle = rowStyle,
                    checkedTrackColor = primary,
                    checkedThumbColor = onPrimary,
                    uncheckedTrackColor = unchecked,
                    uncheckedThumbColor = uncheckedThumb,
                    uncheckedBorderColor = outline,
                    minHeight = minHeight.dp,
                    onCheckedChange = alternateChecked
                )
            }
            val checked = checkedState.value
            val primaryChecked = remember(
                read, alternateTitle, beforeChange, change, checkedState
            ) {
                { wantsChecked: Boolean ->
                    if (alternateTitle == null || wantsChecked) {
                        updateState(read, beforeChange, change, checkedState, wantsChecked)
                    }
                }
            }
            SettingsToggleRow(
                title = title,
                checked = checked,
                enabled = rowEnabled,
                textStyle = rowStyle,
                checkedTrackColor = primary,
                checkedThumbColor = onPrimary,
                uncheckedTrackColor = unchecked,
                uncheckedThumbColor = uncheckedThumb,
                uncheckedBorderColor = outline,
                minHeight = minHeight.dp,
                accessibilityLabel = compactDescription,
                compact = compactDescription != null,
                onCheckedChange = primaryChecked
            )
        }
    }

    private fun updateState(
        read: () -> Boolean,
        beforeChange: (Boolean) -> Boolean,
        changed: (Boolean) -> Unit,
        checkedState: MutableState<Boolean>,
        checked: Boolean
    ) {
        // The short-circuit skips beforeChange entirely when the requested value already equals
        // read(). For example, requesting true while read() is true calls neither beforeChange nor
        // changed. beforeChange returning false vetoes the change, and the switch then snaps back
        // below.
        if (checked != read() && beforeChange(checked)) {
            changed(checked)
        }
        // Always resync with the real value, so a refused change cannot
        // leave the switch stale.
        checkedState.value = read()
    }
}
