/*
 * Builds a floating banner for an operation's progress or result, and updates it in place later.
 * `create` first lays out a `SwipeDismissLayout` row: a leading icon or symbol, a vertical text
 * column, then the action, extra action buttons and a close control. It then reorganises that row.
 * The identity line moves into a header row together with a feature icon and all trailing
 * controls, and in progress mode a body row places a thumbnail beside the progress text. Views are
 * located afterwards only by their string tags, so `syncOperation`, `transferOperation` and
 * `countdown` act only on banners that contain the tagged views, and they do nothing when the view
 * is absent.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.TooltipCompat
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncBatches
import app.iso.gk.sync.SyncTransferDirection
import app.iso.gk.ui.SharedOperationProgressBar
import app.iso.gk.ui.custom.SyncDirectionView
import app.obvoto.shared.screens.SyncProgressLine
import app.obvoto.shared.screens.syncProgressArrow
import com.google.android.material.color.MaterialColors

object CompletionBannerView {
    /**
     * An extra icon button appended after the main action. `label` serves as both the content
     * description and the tooltip, and `onClick` runs on each tap.
     */
    data class Action(
        @DrawableRes val icon: Int,
        val label: String,
        val onClick: () -> Unit,
    )

    /**
     * The literal is a `Long` because it exceeds `Int` range, so `toInt()` keeps the same 32-bit
     * ARGB pattern as an `Int` colour. It tints deletion icons, the stop-sync button and the
     * symbol of a failed title.
     */
    const val DELETE_RED = 0xffe53935.toInt()
    const val SUCCESS_DURATION = 15_000L
    /**
     * Switches the banner between a trash icon and the direction symbol while a removal batch is
     * transferring. The whole call returns early if no view is tagged `banner.symbol`, for example
     * when `create` received a `leadingIcon`.
     */
    internal fun syncOperation(root: View, state: SyncActivity.State) {
        val symbol = root.findViewWithTag<TextView>("banner.symbol") ?: return
        val trace = state.fileTrace
        // A null trace makes the equality false, so `trace.operation` is reached only after the
        // comparison has proved `trace` non-null. The status must match `Transferring` exactly.
        val removing = state.active && trace?.status == "Transferring" && SyncBatches.isRemoval(trace.operation)
        var trash = root.findViewWithTag<ImageView>("banner.trash")
        // The trash view is built only the first time a removal is seen. It is inserted at index 0
        // of the symbol's row, and later calls find it again by tag and only toggle its
        // visibility.
        if (removing && trash == null) {
            val density = root.resources.displayMetrics.density
            trash = ImageView(root.context).apply {
                tag = "banner.trash"
                setImageResource(R.drawable.ic_delete)
                imageTintList = ColorStateList.valueOf(DELETE_RED)
                contentDescription = "Deleting"
            }
            (symbol.parent as LinearLayout).addView(
                trash,
                0,
                LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()).apply {
                    marginEnd = (12 * density).toInt()
                },
            )
        }
        // Exactly one of trash and symbol is visible after this step. A trash view that was never
        // created stays absent.
        trash?.visibility = if (removing) View.VISIBLE else View.GONE
        symbol.visibility = if (removing) View.GONE else View.VISIBLE
        val direction = SyncTransferDirection.from(state)
        // Gives three outcomes: SEND is false, RECEIVE is true, and every other direction is null,
        // which is passed as-is to `syncProgressArrow`.
        val receiving = when (direction) {
            SyncTransferDirection.SEND -> false
            SyncTransferDirection.RECEIVE -> true
            else -> null
        }
        symbol.text = syncProgressArrow(receiving)
        // The direction view takes the inverse flag, so SEND is true, and its second argument is
        // false during a removal even when the state is active. A plain `TextView` symbol instead
        // gets the direction's label as its content description.
        if (symbol is SyncDirectionView) {
            val sendProgress = when (direction) {
                SyncTransferDirection.SEND -> true
                SyncTransferDirection.RECEIVE -> false
                else -> null
            }
            symbol.bind(sendProgress, state.active && !removing)
        } else symbol.contentDescription = direction.label
    }

    /**
     * Points the header feature icon and the arrow symbol at the running transfer operation. The
     * `when` covers all three operations, so every case picks an icon.
     */
    internal fun transferOperation(root: View, operation: TransferProgress.Operation) {
        val icon = when (operation) {
            TransferProgress.Operation.MOVE -> R.drawable.ic_move
            TransferProgress.Operation.COPY -> R.drawable.ic_copy_media
            TransferProgress.Operation.DELETE -> R.drawable.ic_delete
        }
        root.findViewWithTag<ImageView>("banner.feature.icon")?.let {
            it.setImageResource(icon)
            it.contentDescription = operation.activeLabel
            // Only DELETE sets the red tint here. Other operations leave whatever tint the icon
            // already has.
            if (operation == TransferProgress.Operation.DELETE) {
                it.imageTintList = ColorStateList.valueOf(DELETE_RED)
            }
        }
        root.findViewWithTag<TextView>("banner.symbol")?.apply {
            text = "→"
            contentDescription = operation.activeLabel
            // For DELETE the red feature icon alone marks the operation, and the arrow is hidden.
            visibility = if (operation == TransferProgress.Operation.DELETE) {
                View.GONE
            } else View.VISIBLE
        }
    }

    /**
     * Hands the remaining-time provider to the view tagged `banner.dismiss`. Nothing happens if no
     * view with that tag is found.
     */
    fun countdown(root: View, remaining: () -> Long?) {
        root.findViewWithTag<CountdownCloseView>("banner.dismiss")?.countdown(remaining)
    }

    /**
     * Returns the detached root. The caller attaches it, and `onDismiss` is shared by swipe and
     * the close control. `progress` switches on the folder line, the progress bar, the header
     * folder count, optional undo and the thumbnail body.
     */
    fun create(
        context: Context,
        title: String,
        detail: String,
        actionLabel: String?,
        onAction: () -> Unit,
        onDismiss: () -> Unit,
        detailMaxLines: Int = 4,
        progress: Boolean = false,
        actions: List<Action> = emptyList(),
        deviceName: String? = null, rowControls: Boolean = false,
        onUndo: (() -> Unit)? = null, @DrawableRes leadingIcon: Int? = null,
        @DrawableRes featureIcon: Int? = null,
        compactSyncThumbnail: Boolean = false,
        compactSyncActions: Boolean = false,
    ): View {
        // Every size below is in dp and is converted with this factor. For example, at density
        // 2.75 the 16dp padding becomes 44px and the 12dp padding becomes 33px.
        val density = context.resources.displayMetrics.density
        val root = SwipeDismissLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val horizontal = (16 * density).toInt()
            val vertical = (12 * density).toInt()
            setPadding(horizontal, vertical, (8 * density).toInt(), vertical)
            onSwipeDismiss = onDismiss
        }
        val primary = MaterialColors.getColor(root, R.attr.colorPrimary)
        val surface = MaterialColors.getColor(root, R.attr.colorSurface)
        val content = MaterialColors.getColor(root, R.attr.colorOnSurface)
        root.background = GradientDrawable().apply {
            setColor(surface)
            cornerRadius = 16 * density
            // The stroke is one dp but never under 1px. At density 0.75, `toInt()` gives 0, which
            // is raised to 1.
            setStroke((density).toInt().coerceAtLeast(1), primary)
        }
        root.elevation = 12 * density
        // With a polite live region, accessibility services announce text changes, such as updated
        // detail or percent, without interrupting.
        root.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        // The leading icon is hidden again near the end of `create`. Its resource still reappears
        // through the header's feature-icon fallback.
        if (leadingIcon != null) {
            val icon = ImageView(context).apply {
                tag = "banner.icon"
                setImageResource(leadingIcon)
                imageTintList = ColorStateList.valueOf(
                    if (leadingIcon == R.drawable.ic_delete) DELETE_RED else primary,
                )
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            root.addView(icon, LinearLayout.LayoutParams(
                (24 * density).toInt(),
                (24 * density).toInt(),
            ).apply { marginEnd = (12 * density).toInt() })
        } else {
            val symbol = TextView(context).apply {
                tag = "banner.symbol"
                // The symbol is chosen from the title. Progress shows ↓, a title ending in
                // `failed` or `interrupted` shows !, and anything else shows ✓. Only `failed`
                // turns it red, so "Sync interrupted" gets ! in the primary colour.
                text = when {
                    progress -> "↓"
                    title.endsWith("failed") || title.endsWith("interrupted") -> "!"
                    else -> "✓"
                }
                textSize = 24f
                setTextColor(if (title.endsWith("failed")) DELETE_RED else primary)
                setPadding(0, 0, (12 * density).toInt(), 0)
            }
            root.addView(symbol)
        }
        // The column's children are, in order: device, folder (progress only), title, detail and
        // the progress row (progress only). Later steps relocate these by tag.
        val text = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                tag = "banner.device"
                this.text = deviceName ?: ""
                textSize = 13f
                setTextColor(content)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // The device line is always added, even when hidden, so that later tag lookups
                // find it.
                visibility = if (deviceName.isNullOrBlank()) View.GONE else View.VISIBLE
            })
            if (progress) addView(TextView(context).apply {
                tag = "banner.folder"
                textSize = 14f
                setTextColor(content)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            addView(TextView(context).apply {
                tag = "banner.title"
                text = title; textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setTextColor(content)
            })
            addView(TextView(context).apply {
                tag = "banner.detail"
                text = detail; textSize = 14f; setTextColor(content)
                // In progress mode the detail is held to one line, and `detailMaxLines` applies
                // only to completion banners.
                maxLines = if (progress) 1 else detailMaxLines
                ellipsize = TextUtils.TruncateAt.END
            })
            if (progress) {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // With zero width and weight 1, the bar takes the row space left beside the
                    // percent text, and the percent text starts hidden.
                    addView(
                        SharedOperationProgressBar(context).apply {
                            tag = "banner.progress"
                        },
                        LinearLayout.LayoutParams(0, (6 * density).toInt(), 1f),
                    )
                    addView(TextView(context).apply {
                        tag = "banner.percent"
                        textSize = 12f
                        maxLines = 1
                        setTextColor(content)
                        visibility = View.GONE
                        setPadding((8 * density).toInt(), 0, 0, 0)
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = (8 * density).toInt() })
            }
        }
        // Weight 1 with zero width lets the text column fill the space between the leading view
        // and the trailing controls.
        root.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Builds a tagged icon button with a tooltip, a borderless ripple background resolved from
        // the theme, and 12dp padding on each side. Inside a 44dp compact box this leaves 20dp for
        // the icon.
        fun iconButton(tag: String, @DrawableRes icon: Int, label: String, tint: Int, onClick: () -> Unit) =
            ImageButton(context).apply {
                this.tag = tag
                contentDescription = label
                TooltipCompat.setTooltipText(this, label)
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(tint)
                val border = TypedValue()
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    border,
                    true,
                )
                setBackgroundResource(border.resourceId)
                (12 * density).toInt().let { setPadding(it, it, it, it) }
                scaleType = ImageView.ScaleType.FIT_CENTER
                setOnClickListener { onClick() }
            }
        val compactActionSize = (44 * density).toInt()

        // A text action is always added, hidden when `actionLabel` is null. This keeps the root's
        // first two children as the leading view and the text column, which the move loop below
        // depends on.
        if (compactSyncActions && actionLabel != null) {
            root.addView(iconButton("banner.action", R.drawable.ic_stop_sync, actionLabel, DELETE_RED, onAction))
        } else root.addView(TextView(context).apply {
            tag = "banner.action"
            this.text = actionLabel ?: ""
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(primary)
            isFocusable = true
            visibility = if (actionLabel == null) View.GONE else View.VISIBLE
            contentDescription = actionLabel
            setPadding(
                (8 * density).toInt(),
                (12 * density).toInt(),
                (8 * density).toInt(),
                (12 * density).toInt(),
            )
            setOnClickListener { onAction() }
        })
        // The extra buttons carry no tag and are tinted with the primary colour. Their 48dp params
        // are replaced when they move into the header.
        actions.forEach { item ->
            val button = ImageButton(context).apply {
                setImageResource(item.icon)
                contentDescription = item.label
                TooltipCompat.setTooltipText(this, item.label)
                imageTintList = ColorStateList.valueOf(primary)
                val border = TypedValue()
                context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    border,
                    true,
                )
                setBackgroundResource(border.resourceId)
                (12 * density).toInt().let { setPadding(it, it, it, it) }
                setOnClickListener { item.onClick() }
            }
            root.addView(
                button,
                LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()),
            )
        }
        // The close control's description depends on mode, because in progress mode it hides the
        // banner rather than dismissing a result.
        root.addView(CountdownCloseView(context).apply {
            this.text = "×"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(content)
            contentDescription =
                if (progress) "Hide progress" else "Dismiss completion"
            isFocusable = true
            setOnClickListener { onDismiss() }
        }, LinearLayout.LayoutParams(
            (48 * density).toInt(), (48 * density).toInt(),
        ))

        // The device line is the identity when a name is given, and the title otherwise. The
        // identity is detached here and the header takes its index in the text column.
        val deviceTag = if (deviceName.isNullOrBlank()) "banner.title" else "banner.device"
        val identity = root.findViewWithTag<View>(deviceTag)
        val identityParent = identity.parent as LinearLayout
        val identityIndex = identityParent.indexOfChild(identity)
        identityParent.removeView(identity)

        val header = LinearLayout(context).apply {
            tag = "banner.header"
            gravity = Gravity.CENTER_VERTICAL
            // The feature icon comes from `featureIcon`, then `leadingIcon`, then the first
            // case-insensitive keyword found in the title. "Copy duplicates" matches `duplicate`
            // before `copy`, and "Sync deleted items" matches `delet` before `sync`.
            val iconRes = featureIcon
                ?: leadingIcon
                ?: when {
                    title.contains("Quick Share", ignoreCase = true) ->
                        R.drawable.ic_share
                    title.contains("delet", true) || title.contains("recycle", true) ->
                        R.drawable.ic_delete
                    title.contains("duplicate", true) -> R.drawable.ic_duplicates
                    title.contains("sync", true) -> R.drawable.ic_device_sync
                    title.contains("auto-organ", true) -> R.drawable.ic_auto_organize
                    title.contains("empty folder", true) -> R.drawable.ic_empty_folders
                    title.contains("delete", true) || title.contains("recycle", true) ->
                        R.drawable.ic_delete
                    title.contains("copy", true) -> R.drawable.ic_copy_media
                    title.contains("move", true) -> R.drawable.ic_move
                    title.contains("backup", true) || title.contains("restore", true) ->
                        android.R.drawable.ic_menu_save
                    else -> null
                }
            iconRes?.let { res ->
                addView(ImageView(context).apply {
                    tag = "banner.feature.icon"
                    setImageResource(res)
                    imageTintList = ColorStateList.valueOf(
                        if (res == R.drawable.ic_delete) DELETE_RED else primary,
                    )
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(
                    (20 * density).toInt(),
                    (20 * density).toInt(),
                ).apply {
                    marginEnd = ((8) * density).toInt()
                })
            }
            addView(identity, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The folder count starts hidden, so the identity takes the whole flexible width at
            // first. Once it is shown, the flexible space splits 1 to 1.4. For example, 240px of
            // free space gives the identity 100px and the count 140px.
            if (progress && !deviceName.isNullOrBlank()) addView(TextView(context).apply {
                tag = "banner.folder.count"
                textSize = 12f
                setTextColor(content)
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.MIDDLE
                visibility = View.GONE
            }, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.4f,
            ).apply { marginStart = (6 * density).toInt() })
        }
        // Inserting the header at the identity's old index keeps the header in the identity's
        // original place in the column.
        identityParent.addView(
            header,
            identityIndex,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        // Undo is added to the header before the trailing controls move, so it sits to their left.
        if (rowControls && progress && onUndo != null) {
            if (compactSyncActions) {
                header.addView(iconButton("banner.undo", R.drawable.ic_undo, "Undo", primary, onUndo), LinearLayout.LayoutParams(compactActionSize, compactActionSize))
            } else header.addView(TextView(context).apply {
                tag = "banner.undo"
                this.text = "Undo"
                contentDescription = "Undo"
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(primary)
                isFocusable = true
                setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
                setOnClickListener { onUndo() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (48 * density).toInt()))
        }
        // Everything after the leading symbol and the text column (action,
        // extra actions, close) moves into the header row.
        while (root.childCount > 2) {
            // Index 2 is read on every pass because each removal shifts the next child down. The
            // loop ends with only the leading view and the text column in the root.
            val child = root.getChildAt(2)
            root.removeView(child)
            val size = if (compactSyncActions) compactActionSize else (48 * density).toInt()
            // Image buttons and the close view become squares, 44dp in compact mode and 48dp
            // otherwise. The text action keeps its content width at that same height.
            val width = if (child is CountdownCloseView || child is ImageButton) size else LinearLayout.LayoutParams.WRAP_CONTENT
            header.addView(child, LinearLayout.LayoutParams(width, size))
        }
        root.findViewWithTag<View>("banner.icon")?.visibility = View.GONE

        if (progress) {
            val thumbnail = OperationThumbnail(context, compactSyncThumbnail)
                .apply {
                    tag = "banner.thumbnail"
                }
            // Before measuring its children, the body reports its own width in dp to the
            // thumbnail. For example, 880px at density 2.75 is reported as 320.
            val body = object : LinearLayout(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    thumbnail.availableWidth(
                        MeasureSpec.getSize(widthMeasureSpec) / density,
                    )
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                }
            }.apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val textColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // In compact mode the order follows the declaration order of `SyncProgressLine`,
            // mapping PATH, FILE and COUNT to the folder, detail and title lines. Otherwise the
            // order is folder, title, detail.
            val progressSlots = if (compactSyncThumbnail) SyncProgressLine.entries.map { line ->
                when (line) { SyncProgressLine.PATH -> "banner.folder"; SyncProgressLine.FILE -> "banner.detail"; SyncProgressLine.COUNT -> "banner.title" }
            } else listOf("banner.folder", "banner.title", "banner.detail")
            // Only lines still directly in the text column move beside the thumbnail.
            progressSlots.forEach { tag ->
                    val moving = identityParent.findViewWithTag<View>(tag)?.takeIf {
                        it.parent == identityParent
                    } ?: return@forEach
                    // `setLines(1)` fixes each moved line at one line's height. For the "Sync"
                    // title, every moved line is also set to 14sp, including the 12sp title.
                    if (compactSyncThumbnail && moving is TextView) {
                        moving.setLines(1)
                        if (title == "Sync") moving.textSize = 14f
                    }
                    identityParent.removeView(moving)
                    textColumn.addView(moving)
                }
            // Sync replaces the leading symbol with a direction view placed
            // before the thumbnail.
            if (compactSyncThumbnail && title == "Sync") {
                // The new view reuses the `banner.symbol` tag, so `syncOperation` finds it and
                // takes its `SyncDirectionView` branch. With a `leadingIcon` there is no old
                // symbol, and the removal step is skipped.
                root.findViewWithTag<TextView>("banner.symbol")?.let(root::removeView)
                body.addView(SyncDirectionView(context).apply {
                    tag = "banner.symbol"
                    setTextColor(primary)
                }, LinearLayout.LayoutParams(
                    (28 * density).toInt(),
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = (8 * density).toInt() })
            }
            body.addView(thumbnail, LinearLayout.LayoutParams(
                (64 * density).toInt(),
                (64 * density).toInt(),
            ).apply { marginEnd = (12 * density).toInt() })
            body.addView(textColumn, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ))
            // With a device name, the column ends up as header, body, then the progress row,
            // because the folder, title and detail lines have all moved into the body.
            identityParent.addView(body, identityParent.indexOfChild(header) + 1)
        }
        return root
    }
}
