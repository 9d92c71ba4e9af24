/*
 * Hides the bottom navigation bar while the current page's app bar is collapsed, and brings it
 * back otherwise. Fragment resume callbacks call bind, which finds the first AppBarLayout in the
 * fragment's view and listens to its offset. Each offset goes to update, which picks a target
 * visibility and posts one deferred setVisibility. setVisibility also toggles the header's photo
 * and video counts, tells alphabet strips tagged on the header, and moves the content's ABOVE
 * rule. unbind resets everything to visible before clearing page and header, and it runs on
 * rebinding, view destruction and owner destruction.
 */
package app.iso.gk.utils

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.iso.gk.ui.album.AlbumInfoFragment
import app.iso.gk.ui.mainnavigation.AlbumsFragment
import app.iso.gk.ui.mainnavigation.DuplicateActivityFragment
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.ui.mainnavigation.FilesFragment
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.mainnavigation.MusicAlbumsFragment
import app.obvoto.shared.controls.isBrowseHeaderCollapsed
import com.google.android.material.appbar.AppBarLayout

/** Hides the bottom bar while the current page's collapsing header is collapsed. */
class HeaderBottomNavigationLink(
    owner: LifecycleOwner,
    private val fragments: FragmentManager,
    private val bottomBar: View,
    private val content: View
) : FragmentManager.FragmentLifecycleCallbacks(), DefaultLifecycleObserver {

    private var page: Fragment? = null
    private var header: AppBarLayout? = null
    /**
     * Holds the latest target that has not yet been applied; null means nothing is queued.
     */
    private var pendingVisibility: Int? = null
    private val applyVisibility = Runnable {
        pendingVisibility?.let(::setVisibility)
        pendingVisibility = null
    }
    /**
     * Callbacks from any app bar other than the bound one are ignored, which also covers a bar
     * that was unbound after the event was queued.
     */
    private val offsetListener = AppBarLayout.OnOffsetChangedListener { appBar, offset ->
        if (appBar === header) update(appBar, offset)
    }

    init {
        fragments.registerFragmentLifecycleCallbacks(this, false)
        owner.lifecycle.addObserver(this)
        // A page that is already resumed at construction gets no new resume callback, so it is
        // bound here.
        fragments.primaryNavigationFragment
            ?.takeIf { it.isResumed }
            ?.let(::bind)
    }

    override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) = bind(fragment)

    override fun onFragmentViewDestroyed(fm: FragmentManager, fragment: Fragment) {
        if (page === fragment) unbind()
    }

    private fun bind(fragment: Fragment) {
        // A fragment showing as a dialog leaves the page behind it bound.
        if (fragment is DialogFragment && fragment.showsDialog) return
        // Rebinding first removes the old listener and resets the bar to visible, so a page
        // without a header leaves the bar shown.
        unbind()
        page = fragment
        header = when (fragment) {
            is FilesFragment, is MusicAlbumsFragment, is LibraryFragment, is AlbumsFragment,
            is AlbumInfoFragment, is FavoritesFragment, is DuplicateActivityFragment ->
                findHeader(fragment.view)
            else -> null
        }
        header?.let { appBar ->
            appBar.addOnOffsetChangedListener(offsetListener)

            // Apply the header's current offset once it has been laid out.
            appBar.post {
                // The post may run after another page was bound, and in that case its stale header
                // is skipped.
                if (header !== appBar) return@post
                val behavior = (appBar.layoutParams as? CoordinatorLayout.LayoutParams)
                    ?.behavior as? AppBarLayout.Behavior
                // The offset is read from the behavior after layout; with no behavior it falls
                // back to 0.
                update(appBar, behavior?.topAndBottomOffset ?: 0)
            }
        }
    }

    private fun update(header: AppBarLayout, offset: Int) {
        // Let folder content that fits the viewport decide whether navigation stays visible.
        val collapsed = isBrowseHeaderCollapsed(-offset.toFloat(), header.totalScrollRange.toFloat()) &&
            (page as? FilesFragment)?.folderContentsFit != true
        val target = if (collapsed) View.GONE else View.VISIBLE

        // The check is against the queued target first, then against the bar's actual state, so
        // repeated offsets with the same outcome queue nothing.
        if (pendingVisibility == target || (pendingVisibility == null && bottomBar.visibility == target)) {
            return
        }

        pendingVisibility = target
        // Apply the change on the next frame.
        bottomBar.removeCallbacks(applyVisibility)
        bottomBar.post(applyVisibility)
    }

    private fun setVisibility(target: Int) {
        // MusicAlbumsFragment and DuplicateActivityFragment are left out of this list, so their
        // counts are never changed here.
        val browseHeader = page is FilesFragment || page is LibraryFragment || page is AlbumsFragment ||
            page is AlbumInfoFragment || page is FavoritesFragment
        // On narrow portrait screens the header counts are hidden together with the bottom bar.
        if (browseHeader) {
            val config = bottomBar.resources.configuration
            val toolbarCountsVisibility = when {
                // A screenWidthDp of 0 falls outside 1..<600. For example, portrait at 411dp while
                // hiding gives GONE, while landscape always gives VISIBLE.
                config.orientation == Configuration.ORIENTATION_PORTRAIT &&
                        config.screenWidthDp in 1..<600 &&
                        target == View.GONE -> View.GONE

                else -> View.VISIBLE
            }

            (page as? FilesFragment)?.setExtraHeaderCountVisibility(toolbarCountsVisibility)
            listOf(R.id.txtHeaderPhotoCount, R.id.txtHeaderVideoCount).forEach { countId ->
                header?.findViewById<View>(countId)?.takeIf { it.visibility != toolbarCountsVisibility }
                    ?.visibility = toolbarCountsVisibility
            }
        }

        // Notify the A-Z strip tagged on the header or on one of its direct children.
        header?.let { appBar ->
            (appBar.getTag(R.id.alphabetScrollStrip) as? AlphabetSearchStrip)
                ?.setHiddenByScroll(target == View.GONE)
            // Only direct children of the app bar are searched for the tag, not deeper
            // descendants.
            for (i in 0 until appBar.childCount) {
                (appBar.getChildAt(i).getTag(R.id.alphabetScrollStrip) as? AlphabetSearchStrip)
                    ?.setHiddenByScroll(target == View.GONE)
            }
        }

        if (bottomBar.visibility != target) {
            // Without ABOVE the content reaches the bottom edge where the bar was, and assigning
            // the params back requests a relayout.
            bottomBar.visibility = target
            (content.layoutParams as? RelativeLayout.LayoutParams)?.also { layout ->
                if (target == View.GONE) layout.removeRule(RelativeLayout.ABOVE)
                else layout.addRule(RelativeLayout.ABOVE, bottomBar.id)
                content.layoutParams = layout
            }
        }
    }

    /**
     * The search is depth-first in child order, so it returns the first AppBarLayout found; a null
     * view gives null.
     */
    private fun findHeader(root: View?): AppBarLayout? = when (root) {
        is AppBarLayout -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findHeader(root.getChildAt(it)) }
        else -> null
    }

    private fun unbind() {
        bottomBar.removeCallbacks(applyVisibility)
        pendingVisibility = null
        header?.removeOnOffsetChangedListener(offsetListener)
        // This runs while page and header are still set, so that page's counts and alphabet strips
        // are restored before the references are cleared.
        setVisibility(View.VISIBLE)
        header = null
        page = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        unbind()
        // The callbacks were registered non-recursively, so this undoes the registration made in
        // init.
        fragments.unregisterFragmentLifecycleCallbacks(this)
        owner.lifecycle.removeObserver(this)
    }
}
