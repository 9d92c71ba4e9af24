/*
 * Drives each home-screen widget provider as a launcher would, through the shadow
 * AppWidgetManager. Each widget gets an id bound, an update broadcast is sent, and the texts of
 * its rendered views are read back. Once all six show their expected text, the albums widget's
 * configuration screen is opened for id 6. An album is picked through the grid adapter's click
 * callback, and the widget must then report one album.
 */
package app.iso.gk.tools

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.main.FromStart
import app.iso.gk.main.FromStart.await
import app.iso.gk.main.FromStart.storage
import app.iso.gk.main.FromStart.tap
import app.iso.gk.main.TestMediaStore
import app.iso.gk.adapter.AlbumAdapter
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.widgets.AlbumWidgetConfiguration
import app.iso.gk.widgets.AlbumsWidget
import app.iso.gk.widgets.CacheCleanerWidget
import app.iso.gk.widgets.FavoritesWidget
import app.iso.gk.widgets.LibraryWidget
import app.iso.gk.widgets.NotesWidget
import app.iso.gk.widgets.VoiceRecorderWidget
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widgets as a launcher drives them: bind, update broadcast, configuration screen. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * getViewFor on this shadow returns the rendered view of a bound id.
     */
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Collects TextView texts depth-first, parent before children; a null view yields an empty
     * list.
     */
    private fun texts(v: View?): List<String> =
        listOfNotNull((v as? TextView)?.text?.toString()) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /** Places a widget of [provider] as id [id] and sends the update broadcast the launcher sends. */
    private fun place(id: Int, provider: Class<*>) {
        manager.bindAppWidgetId(id, ComponentName(app, provider))
        // setClass sends the broadcast straight to the provider, and the ids extra holds only this
        // widget.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    @Test
    fun widgetsShowTheirContentAndTheAlbumsWidgetTakesItsConfiguration() {
        // One camera image gives LibraryWidget its "a.jpg" and the picker an album.
        FromStart.start { add(File(storage, "DCIM/Camera/a.jpg"), TestMediaStore.IMAGE, "image/jpeg") }
        // Index i is placed as id i + 1, so AlbumsWidget at index 5 is id 6, the id configured
        // below.
        val kinds = listOf(NotesWidget::class.java to "Notes", VoiceRecorderWidget::class.java to "Voice recorder",
            CacheCleanerWidget::class.java to "Cache cleaner", LibraryWidget::class.java to "a.jpg",
            FavoritesWidget::class.java to "obvoTo · Favorites", AlbumsWidget::class.java to "0 albums selected · Tap to choose albums")
        kinds.forEachIndexed { i, (provider, _) -> place(i + 1, provider) }
        // Each widget is awaited until its expected text appears among its rendered texts.
        kinds.forEachIndexed { i, (_, shown) -> await { texts(manager.getViewFor(i + 1)).takeIf { shown in it } }; Unit }
        // The launcher opens the albums widget's configuration screen for the new widget.
        val configure = Robolectric.buildActivity(AlbumWidgetConfiguration::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6)).setup().get()
        // A new widget starts with no albums selected.
        await { configure.takeIf { "0 selected · Choose albums for this widget" in texts(it.window.decorView) } }
        // The album grid's tile tap, as its click handler makes it.
        val grid = generateSequence(listOf<View>(configure.window.decorView)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<RecyclerView>().first().adapter as AlbumAdapter
        // Positions without an album give null and are skipped; await retries until the grid has
        // loaded one. The first album found is then handed to onAlbumClick, as a tile tap would.
        grid.onAlbumClick!!(await { (0 until grid.itemCount).firstNotNullOfOrNull(grid::getAlbumForAdapterPosition) }, configure.window.decorView)
        configure.tap("OK")
        await { configure.takeIf { it.isFinishing } }
        // OK finishes the screen with RESULT_OK, which the launcher takes as confirmation.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        // Widget 6 is rendered again, now counting the one chosen album.
        await { texts(manager.getViewFor(6)).takeIf { "1 albums selected · Tap to choose albums" in it } }
    }
}
