/*
 * Shows one album as a story, one media item at a time, with a caption giving the album name and
 * the position. The position within the album survives recreation through saved state. Taps step
 * through the items; past the first or the last item, the host activity is asked to turn the page,
 * if it implements `PageViewListener`.
 */
package app.iso.gk.ui.foryou

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.iso.gk.model.Album
import app.iso.gk.utils.PageViewListener
import app.iso.gk.utils.setThumbnail

/**
 * One story: the album's media shown one at a time. A tap on the left third goes back, elsewhere
 * forward; past either end the stories pager turns to the neighbouring album.
 */
class StoryFragment : Fragment() {
    private var index = 0
    private lateinit var album: Album
    private lateinit var image: ImageView
    private lateinit var caption: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        // The album argument is required; without it, creating the view fails.
        album = requireNotNull(BundleCompat.getParcelable(requireArguments(), ALBUM, Album::class.java))
        // A recreated fragment returns to the item it showed before; a new one starts at 0.
        index = saved?.getInt(INDEX) ?: 0
        val context = requireContext()
        image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        caption = TextView(context).apply { textSize = 18f; setPadding(32, 32, 32, 32) }
        return FrameLayout(context).apply {
            addView(image, FrameLayout.LayoutParams(-1, -1))
            addView(caption, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
            // Only finger-up acts, so one tap moves one step. On a 900 px wide view, x below 300
            // goes back.
            setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    if (event.x < view.width / 3f) previous() else next()
                    view.performClick()
                }
                true
            }
        }.also { show() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(INDEX, index)
    }

    private fun show() {
        caption.text = "${album.name}  ${index + 1}/${album.mediaItems.size}"
        // `getOrNull` leaves the image unchanged when the index is past the end.
        album.mediaItems.getOrNull(index)?.uri?.let { image.setThumbnail(it, true) }
    }

    private fun previous() {
        // On the first item, the activity goes to the previous album instead.
        if (index > 0) { index--; show() } else (activity as? PageViewListener)?.onPreviousPageView()
    }

    private fun next() {
        if (index + 1 < album.mediaItems.size) { index++; show() } else (activity as? PageViewListener)?.onNextPageView()
    }

    companion object {
        private const val ALBUM = "story.album"
        private const val INDEX = "story.index"

        fun newInstance(position: Int, album: Album) = StoryFragment().apply {
            arguments = bundleOf(ALBUM to album, "story.position" to position)
        }
    }
}
