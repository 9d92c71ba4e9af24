package app.iso.gk.mainnavigation

import android.os.Environment
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import app.iso.gk.adapter.ForYouParentAdapter
import app.iso.gk.main.App
import app.iso.gk.main.TestMediaStore
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.foryou.StoriesActivity
import app.iso.gk.ui.mainnavigation.FavoritesFragment
import app.iso.gk.ui.mainnavigation.ForYouFragment
import app.iso.gk.ui.mainnavigation.GalleryBottomNavigationView
import app.iso.gk.ui.mainnavigation.SearchFragment
import app.iso.gk.viewmodel.FavoritesViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Issue 11, jobs 1, 4 and 5: the Favorites tab, media search and the For You feed with its stories. */
@RunWith(RobolectricTestRunner::class)
class BrowseTabsTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    private fun <T> await(read: () -> T?): T {
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            read()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    private inline fun <reified F : Fragment> shown(): F = await {
        activity.supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment as? F
    }

    @Before
    fun start() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        ShadowEnvironment.addExternalDir("emulated")
        val store = TestMediaStore.install()
        val storage = Environment.getExternalStorageDirectory()
        // 2021-06-15 and 2023-03-01
        store.add(File(storage, "DCIM/Camera/beach.jpg"), TestMediaStore.IMAGE, "image/jpeg", 1623715200)
        store.add(File(storage, "Pictures/snow.jpg"), TestMediaStore.IMAGE, "image/jpeg", 1677628800)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await { app.libraryViewModel.mediaItems.value?.takeIf { it.size == 2 } }
    }

    @Test
    fun favoritesTabShowsWhatTheUserFavorited() {
        val beach = app.libraryViewModel.mediaItems.value!!.single { it.name == "beach" }
        ViewModelProvider(activity)[FavoritesViewModel::class.java].toggleFavorite(beach)
        activity.findViewById<GalleryBottomNavigationView>(R.id.nav_view).selectedItemId = R.id.favoritesFragment
        val tab = shown<FavoritesFragment>()
        assertEquals(listOf("beach"), await { tab.adapter.currentList.takeIf { it.isNotEmpty() } }.map { it.name })
    }

    @Test
    fun searchFindsMediaByNameAndByDate() {
        activity.findNavController(R.id.main_nav_host_fragment).navigate(R.id.searchFragment)
        val search = shown<SearchFragment>()
        search.updateQuery("SNOW")
        assertEquals(listOf("snow"), await { search.adapter.currentList.takeIf { it.isNotEmpty() } }.map { it.name })
        search.updateQuery("2021")
        assertEquals(listOf("beach"), await { search.adapter.currentList.takeIf { it.singleOrNull()?.name != "snow" } }.map { it.name })
        search.updateQuery("nothing like it")
        assertEquals(View.VISIBLE, await { search.view!!.findViewById<View>(R.id.layoutNoData).visibility.takeIf { it == View.VISIBLE } })
    }

    @Test
    fun forYouGroupsMediaByYearAndOpensTheStories() {
        activity.findNavController(R.id.main_nav_host_fragment).navigate(R.id.forYouFragment)
        val forYou = shown<ForYouFragment>()
        val feed = forYou.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as ForYouParentAdapter
        val years = await { feed.currentList.takeIf { it.size == 2 } }
        assertEquals(setOf(listOf("beach"), listOf("snow")), years.map { year -> year.mediaItems.map { it.name } }.toSet())

        forYou.view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.btnStories, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StoriesActivity::class.java.name, intent.component!!.className)
        val stories = Robolectric.buildActivity(StoriesActivity::class.java, intent).setup().get()
        assertEquals(2, (stories.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as androidx.viewpager.widget.ViewPager).adapter!!.count)
    }
}
