/*
 * Binds one color swatch card in a RecyclerView, where the swatch shows a solid color or a rainbow
 * gradient, and a check icon can mark a color as in use.
 */
package app.iso.gk.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.databinding.CardColorBinding
import app.iso.gk.utils.ColorUtil

class ColorViewHolder(
    val binding: CardColorBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun setColor(color: Int, position: Int) {
        with(binding) {
            // Position 0 ignores the color argument and always draws the gradient.
            if (position == 0) {
                imgColor.background = ColorUtil.getRainbowGradient()
            } else {
                imgColor.setBackgroundColor(color)
            }
        }
    }

    fun showCheckIcon(show: Boolean) {
        binding.imgColorUsed.visibility = if (show) View.VISIBLE else View.GONE
    }
}
