/*
 * Keeps a viewer pin button in step with PinStore for whatever item current returns. A click
 * toggles that item's pin inside the view's lifecycle scope, and refresh then sets the selection,
 * icon and description. While the button is attached, a preferences listener reruns refresh when
 * the media key changes, so pins changed elsewhere appear too.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.viewer.SharedViewerActionButton
import kotlinx.coroutines.launch

/** Pin button for the viewer's current item; follows pin changes stored in the shared preferences. */
internal class ViewerMediaPin(
    private val button: SharedViewerActionButton,
    private val current: () -> MediaItemObj?,
) {
    private val prefs: SharedPreferences =
        button.context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "media") refresh()
    }

    init {
        button.setOnClickListener {
            val item = current() ?: return@setOnClickListener
            // Pins when the item's identity is not yet stored, and unpins when it is.
            val pinning = MediaArrivals.identity(item) !in PinStore.media(button.context)
            // Without a view-tree lifecycle owner, the click does nothing.
            button.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                PinStore.updateMedia(button.context, listOf(item), pinning)
                refresh()
            }
        }
        button.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    prefs.registerOnSharedPreferenceChangeListener(listener)
                    refresh()
                }

                override fun onViewDetachedFromWindow(v: View) {
                    prefs.unregisterOnSharedPreferenceChangeListener(listener)
                }
            },
        )
        // Registers for a button attached before construction, whose attach callback has already
        // passed.
        if (button.isAttachedToWindow) prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun refresh() {
        val item = current()
        // When there is no current item, the button shows as unpinned.
        val pinned = item != null && MediaArrivals.identity(item) in PinStore.media(button.context)
        button.isSelected = pinned
        button.setImageResource(if (pinned) R.drawable.ic_unpin else R.drawable.ic_pin)
        button.contentDescription =
            button.context.getString(if (pinned) R.string.unpin else R.string.pin)
    }
}
