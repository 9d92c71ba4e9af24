/*
 * Adds a Compose title row to a collapsing header that follows the app bar's scroll and can show a
 * grid column stepper beside the title. The install function builds the row once, adds it to the
 * header and registers offset, layout and pre-draw listeners, each of which calls the local
 * position function. position works out how far the header has collapsed and how much room the
 * toolbar buttons and the search row leave free. It then lays out the row by hand and publishes a
 * new ExpandedMediaColumns into the shared state, which recomposes the row.
 */
package app.iso.gk.ui.mainnavigation

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.CompactPhoneHeader
import app.iso.gk.utils.HeaderActionsRow
import app.obvoto.shared.controls.BrowseGridColumnStepper
import app.obvoto.shared.controls.BrowseTitleRow
import app.obvoto.shared.controls.browseHeaderFraction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.color.MaterialColors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The lambdas are read only inside position, so a change to show, columns or enabled appears on
 * the next offset, layout or pre-draw pass.
 */
internal fun installExpandedMediaColumnControls(
    appBar: AppBarLayout,
    header: CollapsingToolbarLayout,
    show: () -> Boolean,
    columns: () -> Int,
    enabled: () -> Boolean,
    onStep: (Int) -> Unit,
) {
    // Read once, then used both for the Compose title and to restore the layout's own title colors
    // when the row hides.
    val color = MaterialColors.getColor(header, android.R.attr.textColorPrimary)
    // Without a toolbar, no view is added and no listener is registered.
    val toolbar = header.findViewById<Toolbar>(R.id.toolbar) ?: return
    val search = header.findViewById<HeaderActionsRow>(R.id.layoutHeaderSearch)
    val startSearchButton = header.findViewById<View?>(R.id.headerSearchView)
    // Null until the first position pass, and the composable draws nothing while it is null.
    val state: MutableState<ExpandedMediaColumns?> = mutableStateOf(null)
    val compactHeader = CompactPhoneHeader
    var offset = 0
    // Remembers which colors were last pushed, so the two title color setters run only when title
    // visibility flips.
    var usingExpandedColor = false
    val title = ComposeView(header.context).apply {
        tag = "mediaColumnsHeader"
        visibility = View.GONE
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            SharedAndroidTheme(this) {
                val media = state.value
                if (media != null) {
                    BrowseTitleRow(
                        title = media.title,
                        titleStyle = TextStyle(
                            color = Color(color),
                            fontSize = with(LocalDensity.current) { media.titleSizePx.toSp() },
                            fontFamily = FontFamily(media.titleFont ?: Typeface.DEFAULT),
                        ),
                        modifier = Modifier.fillMaxHeight(),
                        controls = if (media.showStepper) {
                            {
                                // The stepper is capped at ten columns, and onStep is passed
                                // straight through.
                                BrowseGridColumnStepper(
                                    columns = media.columns,
                                    maximum = 10,
                                    enabled = media.enabled,
                                    onStep = onStep,
                                )
                            }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }
    // Truncates, so with a density of 2.75, 8.dp() gives 22 pixels.
    fun Int.dp(): Int = (this * header.resources.displayMetrics.density).toInt()
    fun position() {
        val maximumOffset = appBar.totalScrollRange
        // This is the weight for between: at 0 each value below takes its expanded-header side,
        // and at 1 its toolbar side.
        val fraction = browseHeaderFraction(-offset.toFloat(), maximumOffset.toFloat())
        val rtl = header.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val contentAlignment = if (rtl) Gravity.RIGHT else Gravity.LEFT
        var leadingOcclusion = 0
        for (index in 0 until toolbar.childCount) {
            val child = toolbar.getChildAt(index) as? ImageButton ?: continue
            if (child.visibility != View.VISIBLE || child.width == 0) continue
            val parameters = child.layoutParams as? Toolbar.LayoutParams ?: continue
            val gravity = Gravity.getAbsoluteGravity(
                parameters.gravity,
                toolbar.layoutDirection,
            ) and Gravity.HORIZONTAL_GRAVITY_MASK
            val navigationIcon = toolbar.navigationIcon
            // A button counts if it sits on the leading side or is the navigation button, matched
            // by drawable identity.
            if (gravity == contentAlignment || navigationIcon != null && child.drawable === navigationIcon) {
                // In LTR, with toolbar.left 0, child.right 120, marginEnd 0 and 8.dp() of 22,
                // leadingOcclusion becomes 142.
                val childOffset = if (rtl) header.width - toolbar.left - child.left else toolbar.left + child.right
                leadingOcclusion = max(leadingOcclusion, childOffset + parameters.marginEnd + 8.dp())
            }
        }
        // With a navigation icon, at least the larger of 48dp and the toolbar height is reserved,
        // plus an 8dp gap.
        val navigationInset =
            if (toolbar.navigationIcon == null) 0
            else max(
                toolbar.contentInsetStartWithNavigation,
                max(toolbar.height, 48.dp()),
            ) + 8.dp()
        val leadingInset = max(
            toolbar.currentContentInsetStart,
            max(leadingOcclusion, navigationInset),
        )
        val searchWidth = search?.width ?: 0
        val searchMargin = search?.layoutParams as? ViewGroup.MarginLayoutParams
        val trailingOcclusion = searchWidth + (searchMargin?.marginEnd ?: 0)
        val trailingInset = max(toolbar.currentContentInsetEnd, trailingOcclusion)
        // With header height 200, bottom margin 32 and toolbar height 56, this gives 168 and
        // targetHeight gives 112.
        val targetBottom = (header.height - header.expandedTitleMarginBottom)
            .coerceAtLeast(toolbar.height)
        val targetHeight = (targetBottom - toolbar.height).takeIf { it > 0 } ?: toolbar.height
        // Continuing the example, the row is 112 high with top 56 at fraction 0, and 84 high at
        // fraction 0.5.
        val height = between(fraction, targetHeight, toolbar.height).roundToInt()
        val top = between(fraction, targetBottom - targetHeight, toolbar.top).roundToInt()
        val overlapsToolbar = top < toolbar.bottom
        val startFrame = between(fraction, header.expandedTitleMarginStart, leadingInset).roundToInt()
        // While the row overlaps the toolbar, the full toolbar insets apply, so the title does not
        // slide under its buttons or the search row.
        val startInset = max(startFrame, if (overlapsToolbar) leadingInset else 0)
        val endFrame = between(fraction, header.expandedTitleMarginEnd, trailingInset).roundToInt()
        val endInset = max(endFrame, if (overlapsToolbar) trailingInset else 0)
        val width = header.width - startInset - endInset
        val compactPhone = compactHeader.applies(header)
        val searchVisible = startSearchButton?.visibility == View.VISIBLE
        // The search row's minimumTitleSpace is 76dp except on compact phones or while the search
        // view is visible.
        search?.minimumTitleSpace = if (compactPhone || searchVisible) 0 else 76.dp()
        val collapsedTitle = header.title
        // A width of zero or less, an empty header title or the compact phone layout hands the
        // title back to the layout.
        val titleVisible = !compactPhone && width > 0 && !collapsedTitle.isNullOrEmpty()
        if (titleVisible != usingExpandedColor) {
            usingExpandedColor = titleVisible
            // Hide the layout's own title while the Compose row draws it.
            header.setExpandedTitleColor(if (titleVisible) android.graphics.Color.TRANSPARENT else color)
            header.setCollapsedTitleTextColor(if (titleVisible) android.graphics.Color.TRANSPARENT else color)
        }
        title.visibility = if (titleVisible) View.VISIBLE else View.GONE
        // When hidden, nothing is laid out or published, so the state keeps its previous value.
        if (!titleVisible || height <= 0) return
        val left = if (rtl) endInset else startInset
        // Measurement and layout are skipped when the box is unchanged, so repeated pre-draw calls
        // do little work.
        if (title.measuredWidth != width || title.measuredHeight != height) {
            title.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
            )
        }
        if (title.left != left || title.top != top || title.width != width || title.height != height) {
            title.layout(left, top, left + width, top + height)
        }
        // Keeps the row one unit above the toolbar on the Z axis, whatever its own elevation.
        title.translationZ = title.elevation.let { titleElevation ->
            (toolbar.z - titleElevation).coerceAtLeast(0f) + 1f
        }
        // The typeface switches at the halfway point, while the text size interpolates smoothly
        // between the expanded and collapsed sizes.
        val expandedTypefaceVisible = fraction < 0.5f
        // The stepper shows only when requested, while the search view is hidden and when the row
        // is at least 212dp wide.
        state.value = ExpandedMediaColumns(
            header.title?.toString().orEmpty(),
            between(
                fraction,
                header.expandedTitleTextSize,
                header.collapsedTitleTextSize,
            ),
            if (expandedTypefaceVisible) header.expandedTitleTypeface
            else header.collapsedTitleTypeface,
            columns(),
            enabled(),
            show() &&
                !searchVisible &&
                width >= 212.dp(),
        )
    }
    // Stores the offset first, because position reads it through the captured variable.
    val offsetChanged = AppBarLayout.OnOffsetChangedListener { _, current ->
        offset = current
        position()
    }
    val layoutChanged = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> position() }
    // Returning true never cancels the frame.
    val predraw = ViewTreeObserver.OnPreDrawListener {
        position()
        true
    }
    // These params govern the header's own layout pass, and the layout-change listener then lets
    // position set the row's box.
    header.addView(
        title,
        CollapsingToolbarLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            44.dp(),
        ).apply { gravity = Gravity.START or Gravity.TOP },
    )
    // Registered for the header's whole lifetime, unlike the two listeners that follow attachment.
    header.addOnLayoutChangeListener(layoutChanged)
    header.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            view.viewTreeObserver.addOnPreDrawListener(predraw)
            appBar.addOnOffsetChangedListener(offsetChanged)
        }

        override fun onViewDetachedFromWindow(view: View) {
            // Removing a listener from a dead tree observer throws, so that case is skipped.
            if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(predraw)
            appBar.removeOnOffsetChangedListener(offsetChanged)
        }
    })
    // The attach callback fires only on later attachments, so a header already in a window
    // registers here.
    if (header.isAttachedToWindow) {
        header.viewTreeObserver.addOnPreDrawListener(predraw)
        appBar.addOnOffsetChangedListener(offsetChanged)
    }
}

/**
 * Linear interpolation: between(0.25f, 100, 60) gives 90.
 */
private fun between(fraction: Float, start: Int, end: Int): Float =
    start + (end - start) * fraction

private fun between(fraction: Float, start: Float, end: Float): Float =
    start + (end - start) * fraction
