/*
 * Drives the overlay controls of one album tile: the selection circle and expand button, the
 * favorite and pin badges, the storage badge and the new-media badge. It caches the last favorite,
 * pinned and storage values, so a repeated bind with the same state skips view work. Only the
 * storage badge gets a click dialog, which shows the folder path. Badge layout is handed to
 * AlbumBadgeRow, which gets the circle, favorite, pin and storage views; the offset setter just
 * forwards to it.
 */
package app.iso.gk.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import app.iso.gk.R
import app.obvoto.shared.controls.AlbumStorageKind
import app.obvoto.shared.controls.AlbumStorageLocation
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.roundToInt

class AlbumItemControls(
    private val circle: ImageView,
    private val expand: View,
    private val favoriteBadge: View,
    private val pinBadge: View,
    private val sdBadge: ImageView,
    private val newBadge: View
) {

    private val badges = AlbumBadgeRow(
        circle.context,
        listOf(circle, favoriteBadge, pinBadge, sdBadge)
    )

    fun setStorageBadgeOffset(pixels: Int) {
        badges.storageOffset = pixels
    }

    /**
     * These are the last applied states; the setters return early when the value is unchanged.
     */
    private var favorite = false
    private var pinned = false

    fun showFavorite(favorite: Boolean) {
        if (this.favorite == favorite) return
        this.favorite = favorite
        updatePriorityBadge()
    }

    fun showPinned(pinned: Boolean) {
        if (this.pinned == pinned) return
        this.pinned = pinned
        updatePriorityBadge()
    }

    private fun updatePriorityBadge() {
        favoriteBadge.isVisible = favorite
        // Favorite wins: with favorite and pinned both true, only the favorite badge shows.
        pinBadge.isVisible = pinned && !favorite
    }

    /**
     * This is the last location shown, compared with == to skip rebinding; null means the storage
     * badge is hidden.
     */
    private var storage: AlbumStorageLocation? = null

    fun showMediaBadges(location: AlbumStorageLocation?, isNew: Boolean) {
        // The new badge is recomputed on every call, before the cache check, so a change to isNew
        // or the preference applies even when the location is unchanged.
        newBadge.isVisible = isNew && NewMediaIndicatorPrefs.enabled(newBadge.context)
        if (storage == location) return
        storage = location
        // Clearing the listener and tooltip keeps a recycled badge from offering an old path.
        if (location == null) {
            sdBadge.isVisible = false
            sdBadge.setOnClickListener(null)
            TooltipCompat.setTooltipText(sdBadge, null)
            return
        }
        val obvoto = location.kind == AlbumStorageKind.OBVOTO
        val external = location.kind == AlbumStorageKind.SD_CARD ||
            location.kind == AlbumStorageKind.DRIVE
        // Cloud is checked first; SD card and drive share one icon, the brand kind has its own
        // drawable, and any other kind gets the folder icon.
        val icon = when {
            location.kind == AlbumStorageKind.CLOUD -> R.drawable.ic_sync_cloud
            obvoto -> R.drawable.album_obvoto_brand
            external -> R.drawable.ic_sd_storage
            else -> R.drawable.ic_files_classic_folder
        }
        // Only SD card and drive badges take a per-volume color, falling back to white when none
        // is found; the brand icon gets no tint at all.
        val color = if (external) {
            ExternalStorageColors.color(
                sdBadge.context,
                ExternalStorageColors.volume(location.path)
            ) ?: Color.WHITE
        } else {
            Color.WHITE
        }
        sdBadge.setImageResource(icon)
        sdBadge.imageTintList = if (obvoto) null else ColorStateList.valueOf(color)
        sdBadge.background = null
        // Non-brand icons get a 2dp inset; for example, density 2.5 gives 5 px after rounding. The
        // brand icon has no inset.
        val inset = if (obvoto) 0 else (2 * sdBadge.resources.displayMetrics.density).roundToInt()
        sdBadge.setPadding(inset)
        sdBadge.scaleType = ImageView.ScaleType.FIT_CENTER
        sdBadge.contentDescription = location.kind.label
        TooltipCompat.setTooltipText(sdBadge, location.path)
        sdBadge.setOnClickListener {
            val context = sdBadge.context
            // The dialog uses 24dp side padding with half of that on top, and the text is
            // selectable so the path can be copied.
            val padding = (24 * context.resources.displayMetrics.density).roundToInt()
            val path = TextView(context).apply {
                text = location.path
                textSize = 16f
                gravity = Gravity.START
                setTextIsSelectable(true)
                setPadding(padding, padding / 2, padding, 0)
            }

            MaterialAlertDialogBuilder(context)
                .setTitle("Storage location")
                .setView(path)
                .setPositiveButton("Close", null)
                .show()
        }
        sdBadge.isVisible = true
    }

    fun showSelectionCircle(show: Boolean, checked: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        // The circle is only reassigned when its visibility or checked state changed, which avoids
        // reloading the drawable on every bind; the expand button always follows the new
        // visibility.
        if (circle.visibility != visibility || circle.isSelected != checked) {
            circle.visibility = visibility
            circle.isSelected = checked
            circle.setImageResource(
                if (checked) R.drawable.ic_select_checked
                else R.drawable.ic_select_unchecked
            )
        }
        expand.visibility = visibility
    }

    fun setOnSelectionCircleClick(listener: () -> Unit) {
        circle.setOnClickListener { listener() }
    }
    fun setOnExpandViewerClick(listener: () -> Unit) {
        expand.setOnClickListener { listener() }
    }
}
