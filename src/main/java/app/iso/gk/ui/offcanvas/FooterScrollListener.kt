/*
 * Shows the footer while the list scrolls up or rests at its top, and hides it on downward
 * scrolls.
 */
package app.iso.gk.ui.offcanvas

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class FooterScrollListener(private val footer: LinearLayout) : RecyclerView.OnScrollListener() {
    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        if (dy < 0 || !rv.canScrollVertically(-1)) footer.visibility = View.VISIBLE
        else if (dy > 0) footer.visibility = View.GONE
    }
}
