/*
 * Single-row adapter that puts one Compose content, wrapped in SharedAndroidTheme, into a
 * RecyclerView as a full-width row of its content's height.
 */
package app.iso.gk.ui.offcanvas

import android.view.ViewGroup

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView

import app.iso.gk.ui.SharedAndroidTheme

internal class SharedResultRowAdapter(private val content: @Composable () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ComposeView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContent { SharedAndroidTheme(this) { content() } }
        }
        return ComposeResultViewHolder(view)
    }
    /**
     * There is always exactly one row, whatever the content draws.
     */
    override fun getItemCount() = 1
    /**
     * The content is set when the view is created, so rebinding changes nothing. Different content
     * needs a new adapter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
