/*
 * Gives a ViewPager one StoryFragment per album, built from the page position and the album, and
 * only the visible fragment is resumed.
 */
package app.iso.gk.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.iso.gk.model.Album
import app.iso.gk.ui.foryou.StoryFragment

class StoryPagerAdapter(
    fragmentManager: FragmentManager,
    private val albums: List<Album>
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return StoryFragment.newInstance(
            position,
            albums[position]
        )
    }

    override fun getCount(): Int = albums.size

    fun findFragmentByPosition(viewPager: ViewPager, position: Int): Fragment? {
        // instantiateItem returns the fragment already held for the position, or builds one
        // through getItem.
        try {
            return instantiateItem(viewPager, position) as? Fragment
        } finally {
            // Commits any fragment transaction that instantiateItem started, even if the call
            // throws.
            finishUpdate(viewPager)
        }
    }
}
