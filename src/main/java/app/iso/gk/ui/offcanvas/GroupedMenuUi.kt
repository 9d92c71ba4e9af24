/*
 * Builds the contents of a bottom-sheet menu from plain Android views and hands them to a
 * BottomSheetDialog. Every adding method appends to one shared vertical column, so items appear in
 * the order they are called, and that column sits inside a NestedScrollView. Callers add headers,
 * sections, rows, buttons and quick-action strips, then pass a dialog to showExpanded, which
 * installs the scroll view, shows the sheet fully expanded and pads it for the navigation bar and
 * keyboard. Colors are resolved from the column's theme.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import app.iso.gk.R
import app.iso.gk.utils.scrollVerticalWheel
import app.obvoto.shared.controls.SettingsSectionHeading
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class GroupedMenuUi(
    val context: Context,
    private val verticalWheel: Boolean = false,
) {
    val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(20))
    }
    /**
     * When verticalWheel is true, generic motion events go to scrollVerticalWheel first and fall
     * back to the default dispatch only if it returns false; when it is false, only the default
     * dispatch runs.
     */
    val scroll = object : NestedScrollView(context) {
        override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
            (verticalWheel && scrollVerticalWheel(event)) ||
                super.dispatchGenericMotionEvent(event)
    }.apply {
        isFillViewport = false
        isNestedScrollingEnabled = true
        addView(column)
    }

    /**
     * Truncates rather than rounds, so at density 2.75 dp(16) gives 44 and dp(1) gives 2.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * The call order matters: content is set before show, and the state is forced to expanded only
     * after show. skipCollapsed means a downward drag dismisses the sheet instead of leaving it
     * half open.
     */
    fun showExpanded(dialog: BottomSheetDialog) {
        scroll.clipToPadding = false
        // Replaces the scroll view's padding with the navigation-bar and IME insets. The top is
        // kept at 0, and the bottom grows while the keyboard is open so the last items can still
        // be reached.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or
                    WindowInsetsCompat.Type.ime(),
            )
            view.setPadding(
                systemBars.left,
                0,
                systemBars.right,
                systemBars.bottom,
            )
            insets
        }
        dialog.setContentView(scroll)
        dialog.behavior.skipCollapsed = true
        dialog.show()
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Asks for insets again once the view is in the dialog, so the listener above runs with
        // real values.
        ViewCompat.requestApplyInsets(scroll)
    }

    /**
     * Resolves a theme attribute through the column's context, so the colors follow the theme the
     * column was created with.
     */
    private fun color(attr: Int): Int = MaterialColors.getColor(column, attr)

    fun header(title: String, close: () -> Unit) {
        SharedSheetHeader.add(column, title) { close() }
    }

    fun backHeader(title: String, back: () -> Unit) {
        SharedSheetHeader.add(column, title, true, back)
    }

    fun proCard(action: () -> Unit) {
        SharedProCard.add(column, action)
    }

    /**
     * Only creates and styles the button; the caller must add it to a layout, as navigationButton
     * does.
     */
    fun shortcutButton(title: String, action: () -> Unit): MaterialButton =
        MaterialButton(context).apply {
        text = title
        isAllCaps = false
        textSize = 16f
        minHeight = dp(56)
        cornerRadius = dp(12)
        backgroundTintList =
            ColorStateList.valueOf(color(R.attr.colorSecondary))
        setTextColor(color(R.attr.colorOnSecondary))
        setOnClickListener { action() }
    }

    fun navigationButton(title: String, action: () -> Unit) {
        column.addView(
            shortcutButton(title, action),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(8) },
        )
    }

    /**
     * Each triple is title, drawable resource and view id. The id becomes the cell's view id and
     * is the value passed to dispatch. details is looked up by that id, and blank entries are
     * dropped. With title "Delete" and detail "3 items", the cell is announced as "Delete, 3
     * items". Cells get width 0 and weight 1, so they share the row equally, and compact fixes
     * their height at 48dp.
     */
    fun quickActions(
        actions: List<Triple<String, Int, Int>>,
        dispatch: (Int) -> Unit,
        details: Map<Int, String> = emptyMap(),
        compact: Boolean = false,
    ): LinearLayout {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "quickActions"
        }
        actions.forEach { (title, icon, actionId) ->
            val detail = details[actionId]?.takeIf(String::isNotBlank)
            row.addView(
                LinearLayout(context).apply {
                    id = actionId
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    isFocusable = true
                    contentDescription = listOfNotNull(title, detail).joinToString(", ")
                    setOnClickListener { dispatch(actionId) }
                    SharedIconActionContent.add(
                        parent = this,
                        title = title,
                        icon = icon,
                        detail = detail,
                        compact = compact,
                        tint = if (
                            icon == R.drawable.ic_delete ||
                            icon == R.drawable.ic_recycle_bin
                        ) {
                            // Delete and recycle-bin icons get this fixed color literal instead of
                            // the theme's primary color.
                            0xFFE53935.toInt()
                        } else {
                            color(R.attr.colorPrimary)
                        },
                    )
                },
                LinearLayout.LayoutParams(0, if (compact) dp(48) else LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        column.addView(row)
        return row
    }

    fun actionRow(
        actions: List<Triple<String, Int, () -> Unit>>,
        details: Map<String, String> = emptyMap(),
    ): LinearLayout {
        // Generates a fresh view id for each action and maps a clicked id back to its lambda
        // through indexOf. getOrNull turns an unknown id, where indexOf returns -1, into no call.
        // details is keyed by label here, so actions that share a label also share a detail.
        // compact is not passed, so the row uses the full-height cells.
        val ids = actions.map { View.generateViewId() }
        return quickActions(
            actions = actions.mapIndexed { index, (label, icon, _) ->
                Triple(label, icon, ids[index])
            },
            dispatch = { actionId ->
                actions.getOrNull(ids.indexOf(actionId))?.third?.invoke()
            },
            details = actions.mapIndexedNotNull { index, (label, _, _) ->
                details[label]?.let { ids[index] to it }
            }.toMap(),
        )
    }

    fun section(title: String) {
        column.addView(TextView(context).apply {
            text = title
            textSize = 12f
            setTextColor(color(R.attr.colorPrimary))
            setPadding(0, dp(24), 0, dp(8))
        })
    }

    /**
     * Embeds a Compose heading in the view column. The composition is disposed when the view
     * leaves the window.
     */
    fun sharedSection(title: String) {
        // Use the platform TextView's default typeface for the Compose heading.
        val typeface = TextView(context).apply { textSize = 12f }.typeface
        val sectionTextStyle = TextStyle(
            color = Color(color(R.attr.colorPrimary)),
            fontSize = 12.sp,
            fontFamily = FontFamily(typeface),
        )
        column.addView(
            ComposeView(context).apply {
                id = View.generateViewId()
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
                )
                setContent {
                    SettingsSectionHeading(
                        title = title,
                        style = sectionTextStyle,
                    )
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    // Moves the row's title into a horizontal line together with a compact switch.
    fun titleSwitch(
        row: View,
        checked: Boolean,
        description: String,
        onChange: (Boolean) -> Unit,
    ) {
        // Expects the layout built by row: a LinearLayout whose first child is a LinearLayout with
        // the title at index 0. Any other view throws a ClassCastException. The title is moved
        // into a new horizontal line at index 0, where it fills the space with weight 1 and the
        // compact toggle sits at the end.
        val shell = row as LinearLayout
        val textColumn = shell.getChildAt(0) as LinearLayout
        val title = textColumn.getChildAt(0)
        textColumn.removeViewAt(0)
        textColumn.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    title,
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    ) ,
                )
                // Holds the toggle's current value for read. It is updated before onChange runs,
                // so the control reflects the change even if the callback does nothing.
                var checkedState = checked
                addView(SharedToggleControls.compact(
                    this,
                    description,
                    read = { checkedState },
                    change = { newChecked ->
                        checkedState = newChecked
                        onChange(newChecked)
                    },
                ))
            },
            0,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
    }

    /**
     * Appends the row to the column and also returns it.
     */
    fun sharedRow(
        title: String,
        detail: String? = null,
        destructive: Boolean = false,
        showChevron: Boolean = true,
        action: () -> Unit,
    ): SharedSettingsRow =
        SharedSettingsRow(context, title, detail, destructive, showChevron, action).also(column::addView)


    /**
     * Builds a clickable row with a weighted text column holding the title and an optional detail,
     * plus an optional chevron. A hairline divider is added after it. Only the row is returned,
     * not the divider, and the row keeps the structure that titleSwitch relies on.
     */
    fun row(
        title: String,
        detail: String? = null,
        destructive: Boolean = false,
        showChevron: Boolean = true,
        action: () -> Unit,
    ): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56)
            setPadding(dp(8), dp(8), dp(8), dp(8))
            isFocusable = true
            val outValue = TypedValue()
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                outValue,
                true,
            )
            // Uses the theme's selectable background so the row shows press feedback.
            setBackgroundResource(outValue.resourceId)
            setOnClickListener { action() }
        }
        row.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    text = title
                    textSize = 16f
                    if (destructive) setTextColor(color(R.attr.colorError))
                })
                // A null or blank detail adds no second line, so the title is then the only child.
                if (!detail.isNullOrBlank()) {
                    addView(TextView(context).apply {
                        text = detail
                        textSize = 12f
                        setTextColor(color(android.R.attr.textColorSecondary))
                    })
                }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        if (showChevron) row.addView(TextView(context).apply {
            text = "›"
            textSize = 24f
            // The chevron is decorative and hidden from accessibility services.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        column.addView(row)
        // A 1dp line in the secondary text color at 12% alpha separates this row from the next
        // item.
        column.addView(View(context).apply {
            setBackgroundColor(color(android.R.attr.textColorSecondary))
            alpha = 0.12f
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        return row
    }
}
