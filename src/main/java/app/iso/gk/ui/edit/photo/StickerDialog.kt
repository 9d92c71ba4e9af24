/*
 * A dialog that shows a sticker grid and relays the chosen sticker's resource id. The dialog is
 * the StickerAdapter's listener itself, so each click passes through onStickerClicked here. That
 * method forwards the id to the outer listener, then dismisses the dialog.
 */
package app.iso.gk.ui.edit.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.adapter.StickerAdapter
import app.iso.gk.databinding.DialogStickerBinding
import app.iso.gk.utils.StickerListener
import app.iso.gk.utils.setBackgroundTransparent

class StickerDialog(private val listener: StickerListener? = null): DialogFragment(), StickerListener {
    // Recreated by the fragment manager without arguments: the listener is then the new host activity.
    private val stickerListener get() = listener ?: requireActivity() as StickerListener

    private lateinit var binding: DialogStickerBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogStickerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViewSticker()
    }

    private fun setupRecyclerViewSticker() {
        // The adapter calls back into this dialog, not straight into the host.
        binding.recyclerView.adapter = StickerAdapter(this)
    }

    override fun onStickerClicked(imgRes: Int) {
        stickerListener.onStickerClicked(imgRes)
        // Forwards before dismissing, so the listener gets the id while the dialog is still
        // attached.
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by onStart, so its background can be changed here.
        dialog?.setBackgroundTransparent()
    }


}
