/*
 * Builds the sheet in code: a title, then one full-width button for each TypeScreen. A press
 * reports that screen type to the listener and closes the sheet.
 */
package app.iso.gk.ui.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.iso.gk.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

/** Asks which screen gets the image as wallpaper: home, lock or both. */
class SetWallpaperImageBottomSheet(
    private val listener: SetWallpaperListener? = null,
) : BottomSheetDialogFragment() {

    /**
     * HOME_LOCK asks for both screens at once.
     */
    enum class TypeScreen { HOME, LOCK, HOME_LOCK }

    interface SetWallpaperListener {
        fun onSetWallpaperBtnClicked(typeScreen: TypeScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        val context = requireContext()
        // This is 16dp in pixels; at density 2.0 it is 32px on each side.
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply {
                setText(R.string.wallpaper_title)
                textSize = 18f
            })
            // Each pair makes one button, and the order here is the order on screen.
            listOf(
                TypeScreen.HOME to R.string.wallpaper_home,
                TypeScreen.LOCK to R.string.wallpaper_lock,
                TypeScreen.HOME_LOCK to R.string.wallpaper_home_lock,
            ).forEach { (type, label) ->
                addView(MaterialButton(context).apply {
                    setText(label)
                    setOnClickListener {
                        // A sheet recreated without its constructor argument reaches the activity.
                        (listener ?: activity as? SetWallpaperListener)?.onSetWallpaperBtnClicked(type)
                        // Closes after reporting. With neither a listener nor an activity
                        // implementing SetWallpaperListener, the press only closes the sheet.
                        dismiss()
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }
    }
}
