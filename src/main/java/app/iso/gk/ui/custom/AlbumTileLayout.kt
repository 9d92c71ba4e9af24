package app.iso.gk.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * An album tile: its cover above its caption. With [handlesCoverPress] the tile takes presses on
 * the cover itself (they reach the item as one press) and leaves only the cover's own buttons to
 * their views.
 */
class AlbumTileLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {
    private val touches = GalleryTileTouches()

    var handlesCoverPress = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        handlesCoverPress && touches.ownsPress(this, event) || super.onInterceptTouchEvent(event)
}
