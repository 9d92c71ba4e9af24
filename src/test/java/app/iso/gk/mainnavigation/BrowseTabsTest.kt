/*
 * Starts the app before every test on two images from different years, then waits until the
 * library view model lists both. The favorites and search tests act through a view model or
 * updateQuery, then read the screen's adapter. The For You test goes through the tab-arrangement
 * sheet, checks the per-year feed and steps through StoriesActivity's pager.
 */
package app.iso.gk.mainnavigation

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.adapter.ForYouParentAdapter
import app.iso.gk.main.App
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.longTap
import app.iso.gk.main.FromStart.navHost
import app.iso.gk.main.FromStart.shownFragment
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.foryou.StoriesActivity
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.ui.mainnavigation.ForYouFragment
import app.iso.gk.ui.mainnavigation.SearchFragment
import app.iso.gk.viewmodel.FavoritesViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The Favorites tab, media search and the For You feed with its stories. */
@RunWith(RobolectricTestRunner::class)
class BrowseTabsTest {
    /**
     * The test application as the app's App type, which gives access to the shared
     * libraryViewModel.
     */
    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = FromStart.start {
            // 2021-06-15 and 2023-03-01
            add(File(storage, "DCIM/Camera/beach.jpg"), TestMediaStore.IMAGE, "image/jpeg", 1623715200)
            add(File(storage, "Pictures/snow.jpg"), TestMediaStore.IMAGE, "image/jpeg", 1677628800)
        }
        // Waiting for exactly two items keeps tests from reading a library that is still loading.
        await { app.libraryViewModel.mediaItems.value?.takeIf { it.size == 2 } }
    }

    @Test
    fun favoritesTabShowsWhatTheUserFavorited() {
        // Media names lack the file extension, so beach.jpg is listed as "beach".
        val beach = app.libraryViewModel.mediaItems.value!!.single { it.name == "beach" }
        // The favorite is toggled through the activity-scoped view model, not through the screen,
        // before the tab opens.
        ViewModelProvider(activity)[FavoritesViewModel::class.java].toggleFavorite(beach)
        activity.tap("Favorites")
        val tab = activity.shownFragment<FavoritesFragment>()
        assertEquals(listOf("beach"), await { tab.adapter.currentList.takeIf { it.isNotEmpty() } }.map { it.name })
    }

    @Test
    fun searchFindsMediaByNameAndByDate() {
        activity.navHost().navController.navigate(R.id.searchFragment)
        val search = activity.shownFragment<SearchFragment>()
        // An upper-case query still finds snow, so matching ignores case.
        search.updateQuery("SNOW")
        assertEquals(listOf("snow"), await { search.adapter.currentList.takeIf { it.isNotEmpty() } }.map { it.name })
        search.updateQuery("2021")
        // The condition waits until the list no longer holds only the earlier snow hit, then the
        // assertion requires beach alone. No name contains 2021, so the match comes from the date.
        assertEquals(listOf("beach"), await { search.adapter.currentList.takeIf { it.singleOrNull()?.name != "snow" } }.map { it.name })
        search.updateQuery("nothing like it")
        // A query that matches nothing must show the layoutNoData empty state.
        assertEquals(View.VISIBLE, await { search.view!!.findViewById<View>(R.id.layoutNoData).visibility.takeIf { it == View.VISIBLE } })
    }

    @Test
    @Config(qualifiers = "w411dp-h1400dp-xxhdpi") // the arrangement sheet lists For You in its 11th row
    fun forYouGroupsMediaByYearAndOpensTheStories() {
        // The user puts For You in the bar through its arrangement sheet (a long press on a tab) and opens it.
        activity.longTap("Albums")
        activity.tap("For you")
        activity.tap("Save arrangement")
        activity.tap("For you")
        val forYou = activity.shownFragment<ForYouFragment>()
        val feed = forYou.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as ForYouParentAdapter
        // Two entries, one per year of the seeded images; comparing as a set ignores their order.
        val years = await { feed.currentList.takeIf { it.size == 2 } }
        assertEquals(setOf(listOf("beach"), listOf("snow")), years.map { year -> year.mediaItems.map { it.name } }.toSet())

        forYou.view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.btnStories, 0)
        val stories = FromStart.next(activity, StoriesActivity::class.java)
        // The pager is the content view's first child, with one story page per year.
        val pager = stories.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        // A tap on the right of the first year's only photo steps on to the next year's story.
        val first = stories.supportFragmentManager.fragments.single { it.requireArguments().getInt("story.position", -1) == 0 }
        // Only an ACTION_UP is sent, at x 10000, which lies beyond any width of this screen, so it
        // lands on the right side.
        first.view!!.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10_000f, 10f, 0))
        assertEquals(1, pager.currentItem)
    }
}
