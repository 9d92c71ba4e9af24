/*
 * Runs as the configuration screen for an AlbumsWidget instance. It checks the widget id it was
 * launched with, builds its layout in code, and shows albums in a three-column grid with selection
 * controls. On OK it stores the chosen album keys for that widget, re-renders "Albums" off the
 * main thread, and returns the id. A single GallerySelection is shared between the adapter, the
 * click handler and the status text. It is seeded from saved state or the stored per-widget
 * choice.
 */
package app.iso.gk.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.adapter.AlbumAdapter
import app.iso.gk.utils.GallerySelection
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.viewmodel.LibraryViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(ComponentActivity::class)
class AlbumWidgetConfiguration : Hilt_AlbumWidgetConfiguration() {
    private val library: LibraryViewModel by viewModels()
    /**
     * Stays invalid until onCreate reads the launching intent.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private val selection = GallerySelection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set canceled first so that Back, Cancel or an early finish tells the host not to add the
        // widget.
        setResult(RESULT_CANCELED)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The id must be present and belong to an existing AlbumsWidget instance, otherwise the
        // screen closes with the canceled result.
        val validWidget = widgetId != AppWidgetManager.INVALID_APPWIDGET_ID &&
            AppWidgetManager.getInstance(this).getAppWidgetIds(ComponentName(this, AlbumsWidget::class.java)).contains(widgetId)
        if (!validWidget) {
            finish()
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 32, 16, 16)
        }
        val top = LinearLayout(this)
        val cancel = Button(this).apply {
            text = "Cancel"
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = "Select albums"
            textSize = 22f
            gravity = Gravity.CENTER_VERTICAL
        }
        val ok = Button(this).apply { text = "OK" }
        top.addView(cancel)
        // Zero width with weight 1 lets the title take all the space left between the two buttons.
        top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        top.addView(ok)
        root.addView(top)

        val status = TextView(this).apply {
            text = "Loading albums…"
            setPadding(8, 16, 8, 16)
        }
        root.addView(status)

        val adapter = AlbumAdapter(this).apply {
            selection = this@AlbumWidgetConfiguration.selection
            alwaysShowSelection = true
        }
        val recycler = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@AlbumWidgetConfiguration, 3)
            this.adapter = adapter
        }
        // Zero height with weight 1 makes the grid fill whatever height remains below the header
        // and the status line.
        root.addView(recycler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        selection.rangeMode = false
        // Saved instance state wins over the stored selection, so unconfirmed picks survive
        // recreation, while a first launch shows what was saved for this widget.
        val restored = savedInstanceState?.getStringArrayList("selected")
            ?: AlbumWidgetSelection.get(this, widgetId)
        selection.replace(restored)
        // Each change redraws the selection controls and replaces the status with a plain count.
        selection.onChanged = {
            adapter.refreshSelectionControls()
            status.text = "${selection.size()} selected"
        }
        // The toggled key comes from MediaSortUtil.getAlbumKey, the same form that OK saves.
        adapter.onAlbumClick = { album, _ -> selection.toggle(MediaSortUtil.getAlbumKey(album)) }

        // Only albums with a folder path and at least one photo or video are kept, sorted ignoring
        // case, so "beach" comes before "Zoo".
        library.albums.observe(this) { albums ->
            val visibleAlbums = albums.filter { it.folderPath != null && (it.photoCount > 0 || it.videoCount > 0) }
                .sortedBy { it.name.lowercase() }
            adapter.submitList(visibleAlbums)
            status.text = if (visibleAlbums.isEmpty()) {
                "No albums available. Grant photo and video access in obvoTo, then try again."
            } else {
                "${selection.size()} selected · Choose albums for this widget"
            }
        }
        // Each non-null media list triggers an album reload from it, which feeds the observer
        // above.
        library.mediaItems.observe(this) { media ->
            if (media != null) {
                library.loadAlbums(media)
            }
        }
        library.loadAlbums()
        library.loadMediaItems()

        ok.setOnClickListener {
            // The selection is saved before rendering starts; RESULT_OK is set only after the IO
            // render returns.
            AlbumWidgetSelection.save(this, widgetId, selection.keys.toSet())
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    WidgetUpdates.render(applicationContext, "Albums")
                }
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        outState.putStringArrayList("selected", ArrayList(selection.keys))
        super.onSaveInstanceState(outState)
    }
}
