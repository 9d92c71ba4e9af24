/*
 * Wraps a ComposeView so a RecyclerView adapter can hold Compose rows.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.RecyclerView

internal class ComposeResultViewHolder(view: ComposeView) : RecyclerView.ViewHolder(view)
