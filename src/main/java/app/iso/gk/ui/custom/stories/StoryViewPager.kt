package app.iso.gk.ui.custom.stories

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The stories pager: one album per page, turned by the stories' own taps. */
class StoryViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    /** Goes back one story; the first story stays. */
    fun backPage() {
        if (currentItem > 0) setCurrentItem(currentItem - 1, true)
    }

    /** Goes on to the next story, or runs [onEnd] after the last one. */
    fun haveNextPage(onEnd: () -> Unit) {
        if (currentItem + 1 < (adapter?.count ?: 0)) setCurrentItem(currentItem + 1, true) else onEnd()
    }
}
