/*
 * Shows a fixed list of colour ints with one checked item, which starts at position 6, and reports
 * taps to a ColorListener. onBindViewHolder checks the holder whose position matches
 * positionSelected and remembers it. A later tap can then clear that one remembered holder's check
 * icon directly before checking the tapped one.
 */
package app.iso.gk.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.iso.gk.databinding.CardColorBinding
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.DiffUtils
import app.iso.gk.viewholder.ColorViewHolder

class ColorAdapter(private val colorListener: ColorListener) :
        ListAdapter<Int, ColorViewHolder>(DiffUtils.INT_DIFF_CALLBACK) {

    companion object {
        const val COLOR_POSITION = 6
    }

    private var lastHolderClicked: ColorViewHolder? = null
    /**
     * Starts at COLOR_POSITION, so item 6 shows the check icon before any tap.
     */
    private var positionSelected = COLOR_POSITION

    init {
        submitList(Data.colors)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder = ColorViewHolder(
                    CardColorBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            )

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // This position is also captured by the click listener below, which stores it as the new
        // selection and passes it to the listener.
        val currentPosition = holder.absoluteAdapterPosition
        val colorItem = getItem(currentPosition)

        holder.setColor(colorItem, currentPosition)

        if (positionSelected == currentPosition) {
            holder.showCheckIcon(true)
            lastHolderClicked = holder
        } else {
            holder.showCheckIcon(false)
        }

        holder.itemView.setOnClickListener {
            // Only the remembered holder is unchecked, without rebinding the rest of the list.
            lastHolderClicked?.showCheckIcon(false)

            holder.showCheckIcon(true)
            positionSelected = currentPosition
            lastHolderClicked = holder

            colorListener.onColorClicked(colorItem, currentPosition)
        }
    }
}
