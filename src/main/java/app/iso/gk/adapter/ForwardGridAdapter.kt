package app.iso.gk.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.utils.NavigationCustomization

/**
 * Shows [source]'s rows [passes] times in a row while the screen's loop setting ([loopKey], see
 * [NavigationCustomization.loop]) is on, so scrolling past the end continues from the first row.
 * Holders and binding are the source's; display position p is source position p mod its count.
 */
open class ForwardGridAdapter(
    val source: RecyclerView.Adapter<RecyclerView.ViewHolder>,
    val loopKey: String,
    initialPasses: Int = 1,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var passes = initialPasses.coerceAtLeast(1)
        set(value) {
            field = value.coerceAtLeast(1)
            notifyDataSetChanged()
        }

    init {
        source.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    fun sourcePositionForDisplay(position: Int): Int? =
        source.itemCount.takeIf { it > 0 && position in 0 until itemCount }?.let { position % it }

    /** The first display position of [local] in [target], the source or an adapter inside it. */
    fun positionForAdapter(target: RecyclerView.Adapter<*>, local: Int): Int? =
        GridAdapterRows.absolutePosition(source, target, local)

    override fun getItemCount(): Int = source.itemCount * passes

    override fun getItemViewType(position: Int): Int = source.getItemViewType(sourcePositionForDisplay(position) ?: 0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        source.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        sourcePositionForDisplay(position)?.let { source.onBindViewHolder(holder, it) }
    }
}
