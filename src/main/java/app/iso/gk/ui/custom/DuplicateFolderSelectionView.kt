/*
 * Builds the vertical setup panel for a duplicate scan: a drag handle, a title with a close
 * button, media-type toggles, comparison-method cards, a scan priority view, a folder list, a size
 * label and action buttons. The media buttons and comparison cards are made once as fields and
 * then hosted in Compose layouts through AndroidView factories, looked up by enum ordinal. User
 * input leaves only through the nullable callback properties. The owner pushes state back in
 * through bindTypes, bindComparison and bindFolders, which restyle or rebuild the views.
 */
package app.iso.gk.ui.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.height
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.scanPriorityView
import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia
import app.obvoto.shared.screens.DuplicateComparisonChoices
import app.obvoto.shared.screens.DuplicateMediaChoices
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

class DuplicateFolderSelectionView(context: Context) : LinearLayout(context) {
    data class Folder(val name: String, val path: String)

    /**
     * Receives the media enum ordinal and the button's isChecked value as read inside its click
     * listener.
     */
    var onTypeChanged: ((Int, Boolean) -> Unit)? = null
    /**
     * Receives the comparison enum ordinal and the new selection, which is the card's isSelected
     * value negated before select runs.
     */
    var onComparisonChanged: ((Int, Boolean) -> Unit)? = null
    var onRemoveFolder: ((Int) -> Unit)? = null
    var onAddFolder: (() -> Unit)? = null
    var onFind: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null

    /**
     * These colors are declared above the view fields because property initializers run in order.
     * action and text read them while mediaButtons and the other fields are being built.
     */
    private val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
    private val onPrimary = MaterialColors.getColor(this, R.attr.colorOnPrimary)
    private val surface = MaterialColors.getColor(this, R.attr.colorSurfaceContainer)
    private val onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface)
    private val secondary = MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant)
    /**
     * Outline colour at alpha 100 of 255. It is shared by the drag handle and the stroke of each
     * folder row.
     */
    private val outline = MaterialColors.getColor(this, R.attr.colorOutline).let {
        ColorUtils.setAlphaComponent(it, 100)
    }
    /**
     * Built from entries in order, so list index equals ordinal. The Compose factory and bindTypes
     * both rely on this.
     */
    val mediaButtons = DuplicateScanMedia.entries.map(::mediaButton)
    /**
     * bindComparison addresses index 0 as metadata and index 1 as content, so the enum's
     * declaration order must match that.
     */
    internal val comparisonCards = DuplicateScanComparison.entries.map(::comparisonCard)
    val close = closeButton("Close") { onClose?.invoke() }
    val folderRows = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * The polite live region lets screen readers announce new text when the owner updates this
     * label.
     */
    val sizeLabel = text("Select a folder", 12f).apply {
        setTextColor(secondary)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        contentDescription = "Selected folders total size"
    }
    /**
     * Starts GONE, so it takes no space in the layout until the owner makes it visible.
     */
    val pro = action("obvoTo Pro", false).apply {
        visibility = View.GONE
    }
    val addFolder = action("Add Folder", false).apply {
        setIconResource(R.drawable.ic_plus)
        iconSize = dp(20)
        setOnClickListener { onAddFolder?.invoke() }
    }
    val find = action("Find duplicates", true).apply { setOnClickListener { onFind?.invoke() } }
    /**
     * A zero stroke over the outlined style leaves a text-only button. It shares onClose with the
     * close icon.
     */
    val cancel = action("Cancel", false).apply {
        strokeWidth = 0
        setOnClickListener { onClose?.invoke() }
    }

    init {
        orientation = VERTICAL
        setPadding(dp(24), dp(12), dp(24), dp(16))
        // A 36×4dp rounded pill, centred, that acts as a drag handle.
        addView(View(context).apply {
            background = GradientDrawable().apply {
                setColor(outline)
                cornerRadius = dp(2).toFloat()
            }
        }, LayoutParams(dp(36), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10) })
        addView(row().apply {
            // Zero width with weight 1 lets the title take all width left over after the 48dp
            // close button.
            addView(text("Select folders", 23f).apply { setTypeface(typeface, Typeface.BOLD) }, LayoutParams(0, -2, 1f))
            addView(close, LayoutParams(dp(48), dp(48)))
        })
        section("Choose what to scan", true)
        addView(
            ComposeView(context).apply {
                tag = "duplicate.shared.setup.media"
                // Keeps the composition through detach and reattach. It is disposed only when the
                // view tree's lifecycle is destroyed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    // The factory returns the field instance, so the view shown is the same object
                    // that bindTypes restyles and that carries the click listener.
                    DuplicateMediaChoices(8.dp) { type, modifier ->
                        AndroidView(factory = { mediaButtons[type.ordinal] }, modifier = modifier.height(46.dp))
                    }
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        section("Compare using")
        addView(
            ComposeView(context).apply {
                tag = "duplicate.shared.setup.comparison"
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                setContent {
                    DuplicateComparisonChoices { method, modifier ->
                        AndroidView(factory = { comparisonCards[method.ordinal] }, modifier = modifier.height(112.dp))
                    }
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, as in the other LayoutParams in this class.
        addView(text("Choose either method, or both.", 12f).apply { setTextColor(secondary) }, LayoutParams(-1, -2).apply { topMargin = dp(8) })
        section("Scan priority")
        addView(scanPriorityView(context), LayoutParams(-1, -2))
        section("Folders")
        addView(folderRows)
        addView(addFolder, LayoutParams(-1, dp(46)).apply { topMargin = dp(8) })
        addView(sizeLabel, LayoutParams(-1, -2).apply { topMargin = dp(10); bottomMargin = dp(14) })
        addView(pro, LayoutParams(-1, dp(46)).apply { bottomMargin = dp(10) })
        addView(find, LayoutParams(-1, dp(50)))
        addView(cancel, LayoutParams(-1, dp(46)).apply { topMargin = dp(8) })
    }

    /**
     * Truncates toward zero. For example, at density 2.625, dp(24) is 63 pixels and dp(3) is 7
     * pixels, not 7.875.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(onSurface)
        includeFontPadding = false
    }

    /**
     * Adds a bold heading. The first heading gets a 12dp top margin so it sits close to the title;
     * later headings get 24dp.
     */
    private fun section(value: String, first: Boolean = false) {
        addView(
            text(value, 15f).apply { setTypeface(typeface, Typeface.BOLD) },
            LayoutParams(-1, -2).apply { topMargin = dp(if (first) 12 else 24); bottomMargin = dp(10) },
        )
    }

    private fun row() = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER }

    private fun closeButton(label: String, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(R.drawable.ic_close)
        imageTintList = ColorStateList.valueOf(onSurface)
        background = null
        setPadding(dp(12), dp(12), dp(12), dp(12))
        contentDescription = label
        setOnClickListener { click() }
    }

    /**
     * In the tint list the disabled state comes first and the empty state set matches everything
     * else. Filled buttons are primary, or primary at alpha 100 when disabled. Unfilled buttons
     * are transparent in both states and show a 1dp primary stroke instead.
     */
    private fun action(label: String, filled: Boolean) = MaterialButton(context, null, R.attr.materialButtonOutlinedStyle).apply {
        text = label
        isAllCaps = false
        textSize = 14f
        gravity = Gravity.CENTER
        cornerRadius = dp(10)
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        insetTop = 0
        insetBottom = 0
        setPadding(dp(12), 0, dp(12), 0)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        iconPadding = dp(6)
        backgroundTintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()), intArrayOf(if (filled) ColorUtils.setAlphaComponent(primary, 100) else 0, if (filled) primary else 0))
        setTextColor(ColorStateList.valueOf(if (filled) onPrimary else primary))
        iconTint = ColorStateList.valueOf(if (filled) onPrimary else primary)
        strokeWidth = if (filled) 0 else dp(1)
        strokeColor = ColorStateList.valueOf(primary)
    }

    /**
     * Each button starts checked and drawn as filled, until bindTypes sets its checked state and
     * look from the owner's data.
     */
    private fun mediaButton(type: DuplicateScanMedia) = action(type.label, true).apply {
        textSize = 12f
        setPadding(dp(3), 0, dp(3), 0)
        setIconResource(
            when (type) {
                DuplicateScanMedia.PHOTOS -> R.drawable.ic_photos
                DuplicateScanMedia.VIDEOS -> R.drawable.ic_videos
                DuplicateScanMedia.MUSIC -> R.drawable.ic_music_outline
                DuplicateScanMedia.FILES -> R.drawable.ic_file_text
            },
        )
        iconSize = dp(16)
        iconPadding = dp(4)
        isCheckable = true
        isChecked = true
        contentDescription = "Scan ${type.label}"
        setOnClickListener { onTypeChanged?.invoke(type.ordinal, isChecked) }
    }

    private fun comparisonCard(method: DuplicateScanComparison) = ScanChoiceCard(
        context,
        method.label,
        when (method) {
            DuplicateScanComparison.METADATA -> "Either or both can match"
            DuplicateScanComparison.CONTENT -> "Compare file contents"
        },
        R.drawable.ic_select_unchecked,
        false,
        if (method == DuplicateScanComparison.METADATA) "* Usually faster" else "* More thorough\nUsually slower",
        true,
    ).apply {
        contentDescription = "Compare using: ${method.label}"
        isClickable = true
        isFocusable = true
        // The card toggles its own selection first and then reports the new value. A later
        // bindComparison call can override it.
        setOnClickListener {
            val selected = !isSelected
            select(selected)
            onComparisonChanged?.invoke(method.ordinal, selected)
        }
    }

    /**
     * selected must have at least as many entries as mediaButtons, or indexing throws. Example:
     * [true, false, true, true] makes the second button transparent with primary text and a 1dp
     * stroke, and the rest filled primary with onPrimary text.
     */
    fun bindTypes(selected: List<Boolean>) = mediaButtons.forEachIndexed { index, button ->
        button.isChecked = selected[index]
        button.backgroundTintList = ColorStateList.valueOf(if (selected[index]) primary else 0)
        button.setTextColor(if (selected[index]) onPrimary else primary)
        button.iconTint = ColorStateList.valueOf(if (selected[index]) onPrimary else primary)
        button.strokeWidth = if (selected[index]) 0 else dp(1)
    }

    /**
     * Sets both cards directly. No onComparisonChanged callback fires here.
     */
    fun bindComparison(metadata: Boolean, content: Boolean) {
        comparisonCards[0].select(metadata)
        comparisonCards[1].select(content)
    }

    /**
     * Rebuilds every row from scratch, so an empty list leaves no rows. Each remove button
     * captures its position in the list passed here. The owner must call this again after a
     * removal so that later indices match the updated list.
     */
    fun bindFolders(folders: List<Folder>) {
        folderRows.removeAllViews()
        folders.forEachIndexed { index, folder ->
            folderRows.addView(
                row().apply {
                    setPadding(dp(12), 0, 0, 0)
                    background = GradientDrawable().apply {
                        setColor(surface)
                        cornerRadius = dp(10).toFloat()
                        setStroke(dp(1), outline)
                    }
                    addView(ImageView(context).apply { setImageResource(R.drawable.ic_files_folder); imageTintList = ColorStateList.valueOf(onSurface) }, LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(12) })
                    // A long name is cut with an ellipsis on one line. The full path stays
                    // reachable through the tooltip and the content description.
                    addView(text(folder.name, 14f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; tooltipText = folder.path; contentDescription = folder.path }, LayoutParams(0, -2, 1f))
                    // Reuses the close-icon button, labelled with the folder name for
                    // accessibility, and reports this row's index.
                    addView(closeButton("Remove folder ${folder.name}") { onRemoveFolder?.invoke(index) }, LayoutParams(dp(48), dp(48)))
                },
                LayoutParams(-1, dp(54)).apply { if (index > 0) topMargin = dp(8) },
            )
        }
    }
}
