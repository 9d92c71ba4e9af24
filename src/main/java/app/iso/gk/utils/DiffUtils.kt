package app.iso.gk.utils

import androidx.recyclerview.widget.DiffUtil
import app.iso.gk.model.Album

/** List diffs shared by the simple adapters. */
object DiffUtils {
    /** Colour and sticker lists hold resource values: equal values are the same item. */
    val INT_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Int>() {
        override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
    }

    /** For You rows are albums, the same when their folder and name are. */
    val FOR_YOU_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Album>() {
        override fun areItemsTheSame(oldItem: Album, newItem: Album) =
            oldItem.folderPath == newItem.folderPath && oldItem.name == newItem.name
        override fun areContentsTheSame(oldItem: Album, newItem: Album) = oldItem == newItem
    }
}
