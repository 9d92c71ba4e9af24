package app.iso.gk.utils

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A storage-location badge: a tooltip carrying the full location and a click opening a sheet with
 * the selectable path. Without a location the badge is unclickable and tooltip-free.
 */
object StorageLocationBadge {

    /**
     * Path the item resolves to: `folderPath/nameRaw` when both are non-blank, else the item's Uri
     * (its path for `file` Uris, its string form otherwise), else folderPath.
     */
    fun mediaPath(item: MediaItemObj): String? {
        val fp = item.folderPath?.takeIf { it.isNotBlank() }
        val raw = item.nameRaw?.takeIf { it.isNotBlank() }
        if (fp != null && raw != null) return "${fp.trimEnd(*charArrayOf())}/$raw"
        item.uri?.takeIf { it != Uri.EMPTY }?.let { uri ->
            (if (uri.scheme == "file") uri.path else uri.toString())?.let { return it }
        }
        return fp
    }

    /**
     * Binds one badge view to show [location]'s full path; safe to call again on every rebind.
     */
    fun bind(view: View?, location: String?) {
        if (view == null) return
        val text = location?.takeIf { it.isNotBlank() }
        TooltipCompat.setTooltipText(view, text)
        view.setOnClickListener(null)
        view.isClickable = text != null
        view.isFocusable = text != null
        view.contentDescription = text ?: view.context.getString(R.string.sd_storage)
        text?.let { loc ->
            view.setOnClickListener {
                val sheet = BottomSheetDialog(view.context)
                // Header-only sheet whose body is the path as selectable text.
                val ui = GroupedMenuUi(view.context)
                ui.header(view.context.getString(R.string.path)) { sheet.dismiss() }
                ui.column.addView(TextView(view.context).apply {
                    this.text = loc
                    textSize = 16f
                    setTextIsSelectable(true)
                    setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(24))
                })
                sheet.setContentView(ui.scroll)
                sheet.setOnShowListener { sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
                sheet.show()
            }
        }
    }
}
