package app.iso.gk.utils

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import app.iso.gk.model.Album

/** Item callbacks shared by the list adapters. */
object DiffUtils {
    val INT_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Int>() {
        override fun areItemsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
        override fun areContentsTheSame(oldItem: Int, newItem: Int) = oldItem == newItem
    }

    val STRING_DIFF_CALLBACK = object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }

    /** An album row is the same album by id; its content changes with its name or media. */
    val FOR_YOU_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Album>() {
        override fun areItemsTheSame(oldItem: Album, newItem: Album) = oldItem.id == newItem.id

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: Album, newItem: Album) = oldItem == newItem
    }
}
