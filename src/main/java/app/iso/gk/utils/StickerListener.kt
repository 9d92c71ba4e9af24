package app.iso.gk.utils

/** A tap on a sticker; [imgRes] is its drawable resource. */
interface StickerListener {
    fun onStickerClicked(imgRes: Int)
}
