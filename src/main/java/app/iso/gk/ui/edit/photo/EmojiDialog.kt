/*
 * A dialog that shows an emoji grid and relays the chosen emoji. The dialog is the EmojiAdapter's
 * listener itself, so each click passes through onEmojiClicked here. That method forwards the
 * emoji to the outer listener, then dismisses the dialog.
 */
package app.iso.gk.ui.edit.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.adapter.EmojiAdapter
import app.iso.gk.databinding.DialogEmojiBinding
import app.iso.gk.utils.EmojiListener
import app.iso.gk.utils.setBackgroundTransparent

class EmojiDialog(private val listener: EmojiListener? = null): DialogFragment(), EmojiListener {
    // Recreated by the fragment manager without arguments: the listener is then the new host activity.
    private val emojiListener get() = listener ?: requireActivity() as EmojiListener

    private lateinit var binding: DialogEmojiBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogEmojiBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViewEmoji()
    }

    private fun setupRecyclerViewEmoji() {
        // The adapter calls back into this dialog, not straight into the host.
        binding.recyclerView.adapter = EmojiAdapter(this)
    }

    override fun onEmojiClicked(emoji: String) {
        emojiListener.onEmojiClicked(emoji)
        // Forwards before dismissing, so the listener gets the emoji while the dialog is still
        // attached.
        dismiss()
    }

    override fun onStart() {
        // The dialog window exists by onStart, so its background can be changed here.
        super.onStart()
        dialog?.setBackgroundTransparent()
    }

}
