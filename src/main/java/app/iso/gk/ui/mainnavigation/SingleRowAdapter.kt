/*
 * Presents one shared View as a RecyclerView row, with an item count of 1 while visible() is true
 * and 0 otherwise.
 */
package app.iso.gk.ui.mainnavigation

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

private class SingleRowAdapter(
    private val visible: () -> Boolean,
    private val content: View,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = if (visible()) 1 else 0
    /**
     * There is at most one item, so the constant id 0 stays stable.
     */
    override fun getItemId(position: Int): Long = 0L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Detach the shared view from any previous parent before reusing it as the row.
        (content.parent as? ViewGroup)?.removeView(content)
        // RecyclerView requires its own LayoutParams type on row views.
        content.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT,
        )
        return object : RecyclerView.ViewHolder(content) {}
    }

    /**
     * Nothing to bind; the row is always the content view.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
