/*
 * Shows the bundled release-notes text in a bottom sheet that opens expanded. The header's action
 * dismisses the sheet.
 */
package app.iso.gk.release

import android.content.Context
import android.widget.TextView
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Shows the release notes bundled into this build.
 */
object ReleaseNotes {
    fun show(context: Context) {
        val dialog = BottomSheetDialog(context)
        val ui = GroupedMenuUi(context)
        ui.header("obvoTo 7.2.56 (79)") { dialog.dismiss() }
        ui.column.addView(
            TextView(context).apply {
                // Reads the whole raw resource on the calling thread each time the sheet opens.
                // The use call closes the reader even if reading throws.
                text = context.resources.openRawResource(R.raw.release_notes).bufferedReader().use { it.readText() }
                textSize = 16f
                setTextIsSelectable(true)
                setPadding(0, ui.dp(12), 0, ui.dp(12))
            }
        )
        ui.showExpanded(dialog)
    }
}
