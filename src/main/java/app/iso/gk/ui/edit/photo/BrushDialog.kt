/*
 * A dialog for picking brush color, size and opacity. Each value goes to a BrushListener and is
 * mirrored on a preview icon. On view creation it pushes a fixed palette color and the saved size
 * and opacity to the listener. Only after that does it attach slider listeners, which handle user
 * drags by forwarding, previewing and saving the value. Color choices arrive through
 * onColorClicked from ColorAdapter, with this dialog acting as its ColorListener.
 */
package app.iso.gk.ui.edit.photo

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.adapter.ColorAdapter
import app.iso.gk.databinding.DialogBrushBinding
import app.iso.gk.utils.BrushListener
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.showColorPickerDialog

class BrushDialog(private val listener: BrushListener? = null): DialogFragment(), ColorListener {
    // Recreated by the fragment manager without arguments: the listener is then the new host activity.
    private val brushListener get() = listener ?: requireActivity() as BrushListener

    private lateinit var binding: DialogBrushBinding
    /**
     * The initializer sets the field without running the setter. Assigning through the setter
     * before onCreateView would touch the uninitialized binding.
     */
    var color = Data.colors[6]
        set(value) {
            field = value
            brushListener.onColorChanged(value)
            setIconPreviewColor()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogBrushBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs the setter so the listener and the preview get the starting color.
        color = Data.colors[6]
        setOpacity()
        setSize()
        setupRecyclerViewColors()
        setListeners()
    }

    private fun setSize() {
        val savedBrushSize = SettingsSharedPrefs.getBrushSize(requireContext())
        // Setting the value in code reports fromUser as false, so the slider listener would not
        // resave it. The listener is told directly instead.
        binding.sliderBrushSize.value = savedBrushSize.toFloat()
        brushListener.onBrushSizeChanged(savedBrushSize)
        setIconPreviewSize(savedBrushSize)
    }

    private fun setOpacity() {
        val savedOpacity = SettingsSharedPrefs.getBrushOpacity(requireContext())
        binding.sliderOpacity.value = savedOpacity.toFloat()
        brushListener.onOpacityChanged(savedOpacity)
        setIconPreviewAlpha(savedOpacity.toFloat())
    }

    private fun setupRecyclerViewColors() {
        binding.recyclerView.adapter = ColorAdapter(this)
    }

    private fun setListeners() {
        binding.sliderBrushSize.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                // The raw slider float is passed on. The preview truncates it to whole pixels, so
                // 24.7 shows as a 24 by 24 icon.
                brushListener.onBrushSizeChanged(value)
                setIconPreviewSize(value)
                SettingsSharedPrefs.setBrushSize(value, requireContext())

            }
        }

        binding.sliderOpacity.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                // The listener and prefs get the truncated value, while the preview gets the
                // unrounded float.
                val intValue = value.toInt()
                brushListener.onOpacityChanged(intValue)
                setIconPreviewAlpha(value)
                SettingsSharedPrefs.setBrushOpacity(intValue, requireContext())

            }

        }
    }

    private fun setIconPreviewSize(size: Float) {
        val layoutParams: ViewGroup.LayoutParams = binding.imgBrushPreview.layoutParams
        layoutParams.height = size.toInt()
        layoutParams.width = size.toInt()
        binding.imgBrushPreview.layoutParams = layoutParams
        binding.imgBrushPreview.requestLayout()
    }

    private fun setIconPreviewColor() {
        binding.imgBrushPreview.imageTintList = ColorStateList.valueOf(color)
    }

    override fun onColorClicked(color: Int, positionSelected: Int) {
        // Position 0 opens a free picker seeded with the current color and ignores the color
        // argument. Other positions apply the palette color directly.
        if (positionSelected == 0) {
            requireActivity().showColorPickerDialog(
                this.color,
                viewLifecycleOwner
            ) {
                this.color = it
            }
        }
        else {
            this.color = color
        }
    }

    private fun setIconPreviewAlpha(alpha: Float) {
        // Opacity is treated as a percentage, so 40 becomes alpha 0.4.
        binding.imgBrushPreview.alpha = alpha / 100
    }

}
