/*
 * Binds a pin toggle button to one album key, reading its state through pinned and writing through
 * save, whose completion callback refreshes the button. The stored key guards a reused button.
 * Clicks, and refreshes for a key that is no longer bound, are ignored, and so is everything while
 * active() is false.
 */
package app.iso.gk.ui.viewer

import android.widget.ImageButton

import app.iso.gk.R

internal class AlbumPinButtonBinding(
    private val button: ImageButton,
    private val active: () -> Boolean,
    private val pinned: (String) -> Boolean,
    private val save: (String, Boolean, () -> Unit) -> Unit,
) {
    private var key: String? = null
    private var name = ""

    fun bind(key: String, name: String) {
        this.key = key
        this.name = name
        refresh(key)
        button.setOnClickListener {
            if (!active() || this.key != key) return@setOnClickListener
            // Requests the opposite of the state the button currently shows.
            save(key, !button.isSelected) { refresh(key) }
        }
    }

    private fun refresh(expected: String) {
        if (!active() || key != expected) return
        val value = pinned(expected)
        button.isSelected = value
        button.setImageResource(if (value) R.drawable.ic_unpin else R.drawable.ic_pin)
        button.contentDescription = "${if (value) "Unpin" else "Pin"} album · $name"
    }

    fun clear() {
        key = null
        button.setOnClickListener(null)
    }
}
