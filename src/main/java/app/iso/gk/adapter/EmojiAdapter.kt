/*
 * Fills a ListAdapter once, at construction, with the 80 emoji from U+1F600 to U+1F64F. Each cell
 * is built from CardEmojiBinding, and a tap sends that cell's emoji text to the EmojiListener.
 */
package app.iso.gk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.iso.gk.databinding.CardEmojiBinding
import app.iso.gk.utils.EmojiListener
import app.iso.gk.viewholder.EmojiViewHolder

/** The emoji grid of the photo editor: the Unicode emoticons block, U+1F600 to U+1F64F. */
class EmojiAdapter(private val emojiListener: EmojiListener) :
    ListAdapter<String, EmojiViewHolder>(SAME_TEXT) {
    init {
        submitList((0x1F600..0x1F64F).map { String(Character.toChars(it)) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder =
        EmojiViewHolder(CardEmojiBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val emoji = getItem(holder.absoluteAdapterPosition)
        holder.setEmoji(emoji)
        holder.itemView.setOnClickListener { emojiListener.onEmojiClicked(emoji) }
    }

    private companion object {
        /**
         * Items are compared by text alone, so the identity and content checks coincide; the range
         * has no duplicates, so each emoji stays one stable item.
         */
        val SAME_TEXT = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }
    }
}
