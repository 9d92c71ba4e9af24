/*
 * Callback through which a chosen emoji string reaches its listener.
 */
package app.iso.gk.utils

interface EmojiListener {
    fun onEmojiClicked(emoji: String)
}
