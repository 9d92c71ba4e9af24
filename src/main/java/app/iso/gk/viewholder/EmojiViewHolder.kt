/*
 * Binds one emoji card in a RecyclerView by putting the given string into its text view.
 */
package app.iso.gk.viewholder

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.databinding.CardEmojiBinding

class EmojiViewHolder(
    val binding: CardEmojiBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun setEmoji(emoji: String) {
        binding.txtEmoji.text = emoji
    }
}
