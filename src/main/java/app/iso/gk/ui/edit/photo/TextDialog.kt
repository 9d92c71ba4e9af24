/*
 * Lets the user type a caption and pick its color, then hands both to a TextListener when the add
 * button is pressed. Color choices arrive from the ColorAdapter through onColorClicked. Every
 * color change goes through the color setter, which repaints the text field, so the field always
 * shows the color that will be reported.
 */
package app.iso.gk.ui.edit.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.adapter.ColorAdapter
import app.iso.gk.databinding.DialogTextBinding
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.setBackgroundTransparent
import app.iso.gk.utils.showColorPickerDialog

class TextDialog(private val listener: TextListener? = null) : DialogFragment(), ColorListener {
    // Recreated by the fragment manager without arguments: the listener is then the new host activity.
    private val textListener get() = listener ?: requireActivity() as TextListener

    private lateinit var binding: DialogTextBinding
    /**
     * Assigning this repaints txtPhoto through binding, so it may only be assigned once the view
     * has been inflated.
     */
    var color = Data.colors[6].toInt()
        set(value) {
            field = value
            setTextColor(value)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTextBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViewColors()
        // Self-assignment runs the setter, so the color held before the view existed is painted
        // onto the freshly inflated text field.
        color = color
        setListeners()
    }

    private fun setTextColor(color: Int) {
        binding.txtPhoto.setTextColor(color)
    }

    private fun setupRecyclerViewColors() {
        binding.recyclerView.adapter = ColorAdapter(this)
    }

    private fun setListeners() {
        // The dialog closes on every press, even when notifyText reports nothing.
        binding.btnAddText.setOnClickListener {
            notifyText()
            dismiss()
        }
    }

    private fun notifyText() {
        val text = binding.txtPhoto.text.toString()
        // Empty input is dropped, so the listener only ever receives non-empty text.
        if (text.isNotEmpty()) {
            textListener.onTextChanged(text, color)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            setBackgroundTransparent()
        }
    }

    interface TextListener {
        fun onTextChanged(text: String, color: Int)
    }

    override fun onColorClicked(color: Int, positionSelected: Int) {
        // Palette position 0 opens a free color picker that starts at the current color. Any other
        // position applies that swatch's color directly.
        if (positionSelected == 0) {
            requireActivity().showColorPickerDialog(this.color, viewLifecycleOwner) {
                this.color = it
            }
        } else {
            this.color = color
        }
    }

}
