/*
 * Takes the state of a row's XML ImageButtons for pin, favorite and more, and shows it in a
 * Compose action strip. At construction the container of those buttons is removed from the layout,
 * so the buttons only serve as state holders. Each update() call copies every visible button's
 * icon, tint, label, enabled flag, selected flag and alpha into Action values held in Compose
 * state. Content renders these with CompactActionStrip, keyed by button id. Callers change the
 * buttons' view state first and then call update.
 */
package app.iso.gk.viewholder

import android.view.View
import android.widget.ImageButton

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.iso.gk.R
import app.iso.gk.databinding.CardAlbumListBinding
import app.obvoto.shared.controls.CompactActionStrip

class SharedAlbumActions(binding: CardAlbumListBinding) {
    private val buttons = listOf(binding.musicTrackPin, binding.musicTrackFavorite, binding.musicTrackMore)

    init {
        // Empties the container and detaches it from the root, taking the buttons out of the view
        // tree.
        binding.musicRowActions.removeAllViews()
        binding.root.removeView(binding.musicRowActions)
    }

    internal data class Action(
        val source: ImageButton,
        val label: String,
        val icon: Int,
        val tint: Int,
        val enabled: Boolean,
        val selected: Boolean?,
        val alpha: Float,
        val play: Boolean,
    )

    /**
     * Held in Compose state so Content recomposes whenever update swaps the list.
     */
    private var shown by mutableStateOf<List<Action>>(emptyList())
    var bottom by mutableStateOf(false)
        private set

    @Composable
    fun Content() {
        // Each item is keyed by its source button's view id.
        CompactActionStrip(shown, { it.source.id }, content = ComposableSingletonsSharedAlbumActions.actionButton)
    }

    fun update(bottom: Boolean) {
        this.bottom = bottom
        // Keeps the pin, favorite, more order and drops buttons that are not VISIBLE.
        shown = buttons.filter { it.visibility == View.VISIBLE }.map { button ->
            val play = button.id == R.id.musicAlbumPlay
            val icon = when (button.id) {
                // The selected state picks the icon, for example a selected pin shows the unpin
                // icon.
                R.id.musicTrackPin -> if (button.isSelected) R.drawable.ic_unpin else R.drawable.ic_pin
                R.id.musicTrackFavorite -> if (button.isSelected) R.drawable.ic_action_favorite else R.drawable.ic_action_favorite_border
                R.id.musicAlbumPlay -> R.drawable.ic_play
                else -> R.drawable.ic_more
            }
            // White when the button has no tint list
            val tint = button.imageTintList?.getColorForState(button.drawableState, button.imageTintList!!.defaultColor) ?: -1
            // selected is taken only from the pin and favorite buttons and is null for every other
            // button.
            Action(button, button.contentDescription.toString(), icon, tint, button.isEnabled, if (button.id == R.id.musicTrackPin || button.id == R.id.musicTrackFavorite) button.isSelected else null, button.alpha, play)
        }
    }
}
