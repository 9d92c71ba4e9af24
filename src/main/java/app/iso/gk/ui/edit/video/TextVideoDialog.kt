/*
 * Collects a caption and a screen position for a video and passes both to the notifyData callback
 * when the add button is pressed. The toggle group keeps textPosition current. Because the dialog
 * is not cancelable, back presses and outside taps do not close it, so it closes only through its
 * two buttons.
 */
package app.iso.gk.ui.edit.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.databinding.DialogTextVideoBinding
import app.iso.gk.utils.TextPosition
import app.iso.gk.utils.setBackgroundTransparent

class TextVideoDialog(private val notifyData: (String, TextPosition) -> Unit) : DialogFragment() {

    private lateinit var binding: DialogTextVideoBinding
    /**
     * Starts at TOP_LEFT, the same value used as the fallback for an unrecognised button id.
     */
    var textPosition = TextPosition.TOP_LEFT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTextVideoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        isCancelable = false
    }

    private fun setListeners() {
        binding.btnAddText.setOnClickListener {
            notifyData()
            dismiss()
        }
        binding.btnFinish.setOnClickListener {
            // Finish closes the dialog without reporting anything, even if text was typed.
            dismiss()
        }

        binding.toggleTextPosition.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            textPosition = when (checkedId) {
                R.id.btnCenter -> TextPosition.CENTER
                R.id.btnBottomCenter -> TextPosition.BOTTOM_CENTER
                R.id.btnBottomLeft -> TextPosition.BOTTOM_LEFT
                R.id.btnBottomRight -> TextPosition.BOTTOM_RIGHT
                R.id.btnTopCenter -> TextPosition.TOP_CENTER
                R.id.btnTopLeft -> TextPosition.TOP_LEFT
                R.id.btnTopRight -> TextPosition.TOP_RIGHT
                else -> TextPosition.TOP_LEFT
            }
        }
    }

    private fun notifyData() {
        val text = binding.txtVideo.text.toString()
        // Empty text is not sent, yet the add button still dismisses the dialog.
        if (text.isNotEmpty()) {
            notifyData.invoke(text, textPosition)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            setBackgroundTransparent()
        }
    }

}
