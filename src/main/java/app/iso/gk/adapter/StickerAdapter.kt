/*
 * Shows the fixed list of Int stickers from Data.stickers in a RecyclerView and reports a tap on
 * an item to the listener with that item's value.
 */
package app.iso.gk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.iso.gk.databinding.CardStickerBinding
import app.iso.gk.utils.Data
import app.iso.gk.utils.DiffUtils
import app.iso.gk.utils.StickerListener
import app.iso.gk.viewholder.StickerViewHolder

class StickerAdapter(private val stickerListener: StickerListener) : ListAdapter<Int, StickerViewHolder>(DiffUtils.INT_DIFF_CALLBACK) {
    init {
        // The list is submitted once, at construction, and ListAdapter diffs it with
        // INT_DIFF_CALLBACK.
        submitList(Data.stickers)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val binding = CardStickerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return StickerViewHolder(binding)
    }
    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        // The item is looked up from the holder's current absolute position, and the click lambda
        // captures that value.
        val item = getItem(holder.absoluteAdapterPosition)
        holder.setSticker(item)
        holder.itemView.setOnClickListener{ stickerListener.onStickerClicked(item)}
    }
}
