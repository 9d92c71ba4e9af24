/*
 * Shows a horizontal strip of video clips, one Compose tile per row, over a caller-owned mutable
 * list of VideoItem that this adapter edits in place. Binding turns each item, its position, the
 * optional durations list and the playing index into an immutable Tile and stores it in the
 * holder's Compose state, which triggers recomposition. The edit methods (move, insert, remove,
 * select, trim) change the list or the playing index first and then send RecyclerView
 * notifications, so rebinding reads the updated state. Tile callbacks report clicks back through
 * the constructor lambdas using the holder's current position.
 */
package app.iso.gk.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.galleryActionPainter
import app.obvoto.shared.editor.MergeClipStripItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.color.MaterialColors
import java.io.File
import kotlin.math.abs
import kotlin.math.min

class VideoAdapter(
    private val videos: MutableList<VideoItem>,
    private val onVideoClicked: (VideoItem) -> Unit = {},
    private val onInsertRequested: (position: Int) -> Unit = {},
    private val onRemoveRequested: (position: Int) -> Unit = {},
) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {

    // Immutable snapshot of one tile's display values; replacing it in the holder state is what
    // makes the Compose content redraw.
    data class Tile(
        val path: String,
        val number: Int,
        val duration: String,
        val selected: Boolean,
        val playing: Boolean,
        val canRemove: Boolean,
    )

    // Clip lengths in milliseconds, matched to clips by index; a missing entry shows "…".
    private var durations: List<Long> = emptyList()
    // Index of the clip currently playing, or -1 for none; swapItems and removeVideoAt shift it so
    // it stays on the same clip.
    private var playingIndex: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        // ~3 items visible, ~16dp gap on either side
        val itemWidth = ((parent.resources.displayMetrics.widthPixels - 32 * parent.resources.displayMetrics.density) / 3).toInt()
        val composeView = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return VideoViewHolder(composeView)
    }

    inner class VideoViewHolder(composeView: ComposeView) : RecyclerView.ViewHolder(composeView) {
        /**
         * Stays null until the first bind, and the content lambda draws nothing while it is null.
         */
        internal val tile = mutableStateOf<Tile?>(null)

        init {
            // The primary color is resolved once per holder, so a recycled holder keeps the color
            // it was created with.
            val primary = Color(MaterialColors.getColor(composeView, R.attr.colorPrimary))
            composeView.setContent {
                val model = tile.value ?: return@setContent
                SharedAndroidTheme(composeView) {
                    MergeClipStripItem(
                        model.number,
                        model.duration,
                        galleryActionPainter(R.drawable.ic_delete),
                        galleryActionPainter(R.drawable.ic_plus),
                        // click: toggle selection and report the clip
                        {
                            // The position is read at click time rather than at bind time, and the
                            // indices check skips NO_POSITION (-1), which RecyclerView reports
                            // while an item is being removed.
                            val position = bindingAdapterPosition
                            if (position in videos.indices) {
                                toggleSingleSelection(position)
                                onVideoClicked(videos[position])
                            }
                        },
                        // remove
                        {
                            val position = bindingAdapterPosition
                            if (position in videos.indices) {
                                onRemoveRequested(position)
                            }
                        },
                        // insert after this clip
                        {
                            val position = bindingAdapterPosition
                            if (position in videos.indices) {
                                // The insert position is one past this clip, so new clips land
                                // directly after it.
                                onInsertRequested(position + 1)
                            }
                        },
                        Modifier.fillMaxSize(),
                        model.canRemove,
                        model.playing,
                        model.selected,
                        primary,
                    ) {
                        AndroidView(
                            factory = { ctx ->
                                ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                            },
                            modifier = Modifier.fillMaxSize(),
                            onReset = { iv ->
                                Glide.with(iv.context.applicationContext).clear(iv)
                                iv.tag = null
                            },
                            onRelease = { iv -> Glide.with(iv.context.applicationContext).clear(iv) },
                            update = { iv ->
                                if (iv.tag != model.path) {
                                    // The tag stores the path that was last loaded, so
                                    // recompositions with the same path don't start a new Glide
                                    // request; onReset clears the tag so a reused ImageView loads
                                    // again.
                                    iv.tag = model.path
                                    // Glide's frame option takes microseconds, so the thumbnail is
                                    // the frame one second into the clip.
                                    Glide.with(iv).load(File(model.path)).apply(RequestOptions().frame(1_000_000L)).into(iv)
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    fun setDurations(values: List<Long>) {
        durations = values
        // Every row is rebound, because the payload overload below ignores payloads and calls the
        // full bind.
        notifyItemRangeChanged(0, videos.size, PAYLOAD_TEXT)
    }

    fun setPlayingIndex(index: Int) {
        // Only the old and new playing rows are notified; an out-of-range value such as -1 still
        // gets stored and marks no tile.
        if (playingIndex == index) return
        val previous = playingIndex
        playingIndex = index
        if (previous in videos.indices) notifyItemChanged(previous, "playback")
        if (index in videos.indices) notifyItemChanged(index, "playback")
    }

    override fun getItemCount(): Int = videos.size

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val videoItem = videos[position]

        // Recomputes the width used in onCreateViewHolder so that a reused holder is resized if
        // the display width has changed since it was created.
        val itemWidth = ((holder.itemView.resources.displayMetrics.widthPixels - 32 * holder.itemView.resources.displayMetrics.density) / 3).toInt()
        val lp = holder.itemView.layoutParams
        if (lp.width != itemWidth) {
            lp.width = itemWidth
            holder.itemView.layoutParams = lp
        }

        val isPlaying = position == playingIndex
        // Example: a duration of 125400 ms becomes 125 s, shown as "2:05". canRemove is false when
        // only one clip is left.
        holder.tile.value = Tile(
            path = videoItem.path,
            number = position + 1,
            duration = (durations.getOrNull(position)?.div(1000)?.let { s -> "${s / 60}:${(s % 60).toString().padStart(2, '0')}" } ?: "…"),
            selected = videoItem.isSelected,
            playing = isPlaying,
            canRemove = videos.size > 1,
        )
        holder.itemView.contentDescription =
            "Clip ${position + 1}${if (isPlaying) ", now playing" else ""}${if (videoItem.isSelected) ", selected" else ""}"
    }

    // Payloads are ignored, so every partial update does a full bind.
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        onBindViewHolder(holder, position)
    }

    // Keeps at most one clip selected: tapping the selected clip clears it, and tapping another
    // clip moves the selection to it.
    private fun toggleSingleSelection(position: Int) {
        val currentIndex = videos.indexOfFirst { it.isSelected }
        if (currentIndex == position) {
            videos[position].isSelected = false
            notifyItemChanged(position)
            return
        }
        if (currentIndex != -1) {
            videos[currentIndex].isSelected = false
            notifyItemChanged(currentIndex)
        }
        videos[position].isSelected = true
        notifyItemChanged(position)
    }

    fun clearSelection() {
        for ((i, item) in videos.withIndex()) {
            if (item.isSelected) {
                item.isSelected = false
                notifyItemChanged(i)
            }
        }
    }

    fun swapItems(from: Int, to: Int) {
        // Does nothing when either index is out of range or both are the same.
        if (from !in videos.indices || to !in videos.indices || from == to) return
        val item = videos.removeAt(from)
        videos.add(to, item)
        // keep the "now playing" marker on the same clip after the move
        when {
            // Example: moving 1 to 3 while clip 2 plays shifts that clip left, so playingIndex
            // becomes 1; moving 3 to 1 shifts it right, to 3.
            playingIndex == from -> playingIndex = to
            from < playingIndex && to >= playingIndex -> playingIndex--
            from > playingIndex && to <= playingIndex -> playingIndex++
        }
        notifyItemMoved(from, to)
        // numbers shift for items between from/to
        notifyItemRangeChanged(min(from, to), abs(to - from) + 1)
    }

    fun addVideos(newPaths: List<String>, index: Int = videos.size) {
        // Out-of-range indices are clamped, so -5 inserts at the front and a too-large index
        // appends.
        val insertAt = index.coerceIn(0, videos.size)
        videos.addAll(insertAt, newPaths.map { VideoItem(it) })
        notifyItemRangeInserted(insertAt, newPaths.size)
        // All rows are rebound, because insertion changes the numbers of later clips and can turn
        // on canRemove for an existing single clip.
        notifyItemRangeChanged(0, videos.size)
    }

    // Returns a new list, but the VideoItem objects in it are the ones this adapter mutates.
    fun getVideos(): List<VideoItem> = videos.toList()
    fun getVideosPaths(): List<String> = videos.map { it.path }

    // An index outside the list clears every selection; only rows whose state changes are
    // notified.
    fun selectIndex(index: Int) {
        for ((i, item) in videos.withIndex()) {
            val shouldSelect = i == index
            if (item.isSelected != shouldSelect) {
                item.isSelected = shouldSelect
                notifyItemChanged(i)
            }
        }
    }

    fun getSelectedIndex(): Int = videos.indexOfFirst { it.isSelected }

    fun updateTrim(index: Int, startMs: Long, endMs: Long) {
        // An out-of-range index does nothing. The trim fields are stored but are not part of Tile.
        videos.getOrNull(index)?.apply {
            trimStartMs = startMs
            trimEndMs = endMs
            notifyItemChanged(index)
        }
    }

    fun removeVideoAt(index: Int) {
        if (index !in videos.indices) return
        videos.removeAt(index)
        when {
            // Removing a clip before the playing one shifts the index down by one; removing the
            // playing clip itself resets the index to -1.
            index < playingIndex -> playingIndex--
            index == playingIndex -> playingIndex = -1
        }
        notifyItemRemoved(index)
        // Rebinds all rows so that the numbers renumber and canRemove turns off when one clip
        // remains.
        notifyItemRangeChanged(0, videos.size)
    }

    companion object {
        private const val PAYLOAD_TEXT = "duration"
    }
}
