/*
 * RecyclerView holder that shows one drawable resource in its sticker image.
 */
package app.iso.gk.viewholder

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.databinding.CardStickerBinding
import com.bumptech.glide.Glide

class StickerViewHolder(val binding: CardStickerBinding) : RecyclerView.ViewHolder(binding.root) {

    fun setSticker(@DrawableRes imgRes: Int) {
        // Glide loads the resource into the image, scoped to the image's context.
        Glide.with (binding.imgSticker.context)
            .load(imgRes)
            .into(binding.imgSticker)
    }
}
