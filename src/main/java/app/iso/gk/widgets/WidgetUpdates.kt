/*
 * Rebuilds the RemoteViews for every placed instance of nine widget kinds and pushes them through
 * AppWidgetManager. The public *Changed methods queue work on one shared IO scope, and that work
 * calls render for each affected kind. renderContent then either builds tool cards through
 * toolViews or fills a music or gallery layout. The gallery layouts draw on playback state,
 * favorites, recent MediaStore rows or per-widget album selections. Tap targets come from open,
 * which starts an activity, and from action, which broadcasts to the widget's own provider class.
 * While app lock is enabled, layouts show a protection notice instead of media or track details.
 */
package app.iso.gk.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.RemoteViews
import app.iso.gk.R
import app.iso.gk.cache.CacheHistory
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.CacheCleanerActivity
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.NotesActivity
import app.iso.gk.ui.VoiceRecorderActivity
import app.iso.gk.ui.viewer.MusicPlaybackState
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.MediaVisibility
import app.iso.gk.utils.RecycleBinUtil
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

object WidgetUpdates {
    /**
     * Parallelism is limited to one, so refreshes queued by several callers run one after another
     * rather than overlapping on the same widget ids. The SupervisorJob keeps one failed child
     * from cancelling the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Maps each widget kind key to its provider class. The key set drives allChanged, and getValue
     * on it throws for an unknown kind.
     */
    private val providers = mapOf(
        "Music" to MusicWidget::class.java,
        "MusicWide" to MusicWideWidget::class.java,
        "MusicMini" to MusicMiniWidget::class.java,
        "Albums" to AlbumsWidget::class.java,
        "Library" to LibraryWidget::class.java,
        "Favorites" to FavoritesWidget::class.java,
        "Notes" to NotesWidget::class.java,
        "VoiceRecorder" to VoiceRecorderWidget::class.java,
        "CacheCleaner" to CacheCleanerWidget::class.java
    )
    /**
     * Tool kinds take the simple toolViews card and never query media.
     */
    private val toolKinds = setOf("Notes", "VoiceRecorder", "CacheCleaner")
    fun allChanged(context: Context) {
        // The application context is captured instead of the caller's context, because the
        // coroutine can outlive an activity. Kinds are rendered in sequence inside one coroutine.
        scope.launch { providers.keys.forEach { render(context.applicationContext, it) } }
    }
    fun toolsChanged(context: Context) {
        scope.launch { toolKinds.forEach { render(context.applicationContext, it) } }
    }
    fun musicChanged(context: Context) {
        // The prefix match selects the three music kinds: Music, MusicWide and MusicMini.
        scope.launch { providers.keys.filter { it.startsWith("Music") }.forEach { render(context.applicationContext, it) } }
    }
    private fun open(context: Context, kind: String, id: Int): PendingIntent {
        // The tab extra is read only when the intent falls through to MainActivity. For example,
        // Library opens libraryFragment, and a music widget with nothing playing opens
        // musicAlbumsFragment.
        val tab = when (kind) { "Albums" -> R.id.albumsFragment; "Library" -> R.id.libraryFragment; "Favorites" -> R.id.favoritesFragment; else -> R.id.musicAlbumsFragment }
        val target = when (kind) {
            "VoiceRecorder" -> VoiceRecorderActivity::class.java
            "CacheCleaner" -> CacheCleanerActivity::class.java
            "Notes" -> NotesActivity::class.java
            else -> null
        }
        val intent = when {
            target != null -> Intent(context, target)
            kind == "Albums" -> Intent(context, AlbumWidgetConfiguration::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // The player is opened directly only when playback state exists and app lock is off.
            // Otherwise the tap goes through MainActivity.
            kind.startsWith("Music") && MusicPlaybackState.current.value != null && !AppLock.enabled(context) ->
                Intent(context, MusicPlayerActivity::class.java)
            else -> Intent(context, MainActivity::class.java).putExtra("music.navigate.tab", tab)
        }.apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            // The action embeds the kind and the widget id, so each widget instance gets its own
            // PendingIntent. Without it, instances sharing a request code could overwrite each
            // other's intent.
            action = "${context.packageName}.widget.OPEN.$kind.$id"
        }
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    private fun action(context: Context, kind: String, action: String, id: Int): PendingIntent =
        PendingIntent.getBroadcast(context, id, Intent(context, providers.getValue(kind)).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    internal suspend fun render(context: Context, kind: String) {
        // Cancellation is rethrown so the coroutine stops. Any other exception is only logged, so
        // allChanged still goes on to the remaining kinds.
        try { renderContent(context, kind) }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) { Log.w("GalleryWidgets", "Could not refresh $kind widget", error) }
    }
    private suspend fun renderContent(context: Context, kind: String) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, providers.getValue(kind)))
        // If no widget of this kind is placed, nothing is queried or built.
        if (ids.isEmpty()) return
        if (kind in toolKinds) {
            ids.forEach { manager.updateAppWidget(it, toolViews(context, kind, it)) }
            return
        }
        val locked = AppLock.enabled(context)
        val music = kind.startsWith("Music")
        // The recent or favorites list is loaded once and reused by every instance of the kind. A
        // failed query yields an empty list, which shows the grant-access status.
        val shared = if (music || kind == "Albums" || locked) emptyList() else runCatching { entries(context, kind) }.getOrDefault(emptyList())
        ids.forEach { id ->
            val media = if (kind == "Albums" && !locked) albumEntries(context, AlbumWidgetSelection.get(context, id)) else shared
            val views = RemoteViews(context.packageName, when (kind) { "Music" -> R.layout.widget_music; "MusicWide" -> R.layout.widget_music_wide; "MusicMini" -> R.layout.widget_music_mini; else -> R.layout.widget_gallery })
            val click = open(context, kind, id)
            views.setTextViewText(R.id.widgetTitle, "obvoTo · ${if (music) "Music" else kind}")
            views.setOnClickPendingIntent(R.id.widgetTitle, click)
            views.setOnClickPendingIntent(R.id.widgetStatus, click)
            views.setOnClickPendingIntent(R.id.widgetRefresh, action(context, kind, "app.iso.gk.widget.REFRESH", id))
            views.setTextViewText(R.id.widgetStatus, when {
                locked -> "App protection is on · Open obvoTo"
                music -> "Your music"
                kind == "Albums" -> "${AlbumWidgetSelection.get(context, id).size} albums selected · Tap to choose albums"
                media.isEmpty() -> "Open obvoTo to grant access or add media"
                else -> "Recent ${kind.lowercase()} · Tap to open"
            })
            if (music) {
                // Under app lock the playback state is ignored, so the music layout shows the
                // placeholder text and play icon.
                val state = if (locked) null else MusicPlaybackState.current.value
                views.setTextViewText(R.id.widgetSong, state?.title ?: "Open Music to choose a song")
                views.setTextViewText(R.id.widgetAlbum, if (locked) "" else state?.album.orEmpty())
                views.setOnClickPendingIntent(R.id.widgetAlbum, click)
                views.setOnClickPendingIntent(R.id.widgetSong, click)
                views.setOnClickPendingIntent(R.id.widgetArtwork, click)
                views.setImageViewResource(R.id.widgetPlay, if (state?.playing == true) R.drawable.ic_pause else R.drawable.ic_play)
                views.setContentDescription(R.id.widgetPlay, if (state?.playing == true) "Pause" else "Play")
                (state?.artwork?.smallBitmap() ?: state?.artworkUri?.let { thumbnail(context, it) })?.let { views.setImageViewBitmap(R.id.widgetArtwork, it) }
                // Without playback state, previous, play and next open the app the same way the
                // title does, instead of sending a broadcast.
                listOf(R.id.widgetPrevious to "app.iso.gk.widget.PREVIOUS", R.id.widgetPlay to "app.iso.gk.widget.PLAY", R.id.widgetNext to "app.iso.gk.widget.NEXT").forEach { (control, event) ->
                    views.setOnClickPendingIntent(control, if (state == null) click else action(context, kind, event, id))
                }
            } else {
                val rows = intArrayOf(R.id.widgetRow0, R.id.widgetRow1, R.id.widgetRow2)
                val images = intArrayOf(R.id.widgetImage0, R.id.widgetImage1, R.id.widgetImage2)
                val names = intArrayOf(R.id.widgetName0, R.id.widgetName1, R.id.widgetName2)
                // Three fixed rows are filled from media. Rows without an item are set to GONE, so
                // a list of one item shows a single row.
                rows.indices.forEach { index ->
                    val item = media.getOrNull(index)
                    views.setViewVisibility(rows[index], if (item == null) View.GONE else View.VISIBLE)
                    if (item != null) {
                        views.setTextViewText(names[index], if (kind == "Albums") item.folderName ?: "Album" else item.nameRaw ?: item.name)
                        views.setOnClickPendingIntent(rows[index], click)
                        // The type icon is set first and replaced only if a thumbnail loads.
                        views.setImageViewResource(images[index], if (item.isAudio) R.drawable.ic_music_solid else if (item.isVideo) R.drawable.ic_video else R.drawable.ic_photo)
                        item.uri?.let { thumbnail(context, it) }?.let { views.setImageViewBitmap(images[index], it) }
                    }
                }
            }
            manager.updateAppWidget(id, views)
        }
    }
    internal fun toolViews(context: Context, kind: String, id: Int): RemoteViews {
        // Passing a non-tool kind throws IllegalArgumentException.
        require(kind in toolKinds)
        val name = when (kind) { "Notes" -> "Notes"; "VoiceRecorder" -> "Voice recorder"; else -> "Cache cleaner" }
        val icon = when (kind) { "Notes" -> R.drawable.ic_notes; "VoiceRecorder" -> R.drawable.ic_microphone; else -> R.drawable.ic_cache }
        val history = CacheHistory(context)
        // The lock check comes first, so a locked app hides the cache figures as well. With no
        // cleanup history, the last cleanup shows as zero bytes.
        val status = when {
            AppLock.enabled(context) -> "App protection is on · Open obvoTo"
            kind == "Notes" -> "Your profile’s notes and attachments"
            kind == "VoiceRecorder" -> "Record and browse voice notes"
            else -> "Last cleanup · ${context.bytes(history.latest()?.reduction ?: 0)}\nLifetime · ${context.bytes(history.lifetime())}"
        }
        val click = open(context, kind, id)
        return RemoteViews(context.packageName, R.layout.widget_tool).apply {
            setTextViewText(R.id.widgetTitle, name); setTextViewText(R.id.widgetStatus, status); setImageViewResource(R.id.widgetToolIcon, icon); setTextViewText(R.id.widgetToolOpen, "Open ${name.lowercase()}")
            listOf(R.id.widgetRoot, R.id.widgetToolOpen).forEach { setOnClickPendingIntent(it, click) }
        }
    }
    /**
     * Formats a byte count as a localized size string, such as "1.50 MB".
     */
    private fun Context.bytes(value: Long) = Formatter.formatFileSize(this, value)
    private fun albumEntries(context: Context, folders: Set<String>): List<MediaItemObj> {
        val collection = MediaStore.Files.getContentUri("external")
        val visibility = MediaVisibility(context)
        // Only the first three folders in alphabetical order are queried. A folder with no usable
        // file is dropped by mapNotNull, so fewer than three rows can appear.
        return folders.sorted().take(3).mapNotNull { folder ->
            val args = android.os.Bundle().apply {
                val like = folder.replace("%", "\\%").replace("_", "\\_")
                putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, "media_type IN (1,3) AND _size > 0 AND _data LIKE ?")
                putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("$like/%"))
                // Direct children only: the escaped folder path, excluding anything in deeper subfolders
                val escaped = folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                // For the folder /sdcard/My_Pics, the patterns are /sdcard/My\_Pics/% and
                // /sdcard/My\_Pics/%/%. Together they match /sdcard/My_Pics/a.jpg but not
                // /sdcard/My_Pics/sub/b.jpg.
                putString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION, "media_type IN (1,3) AND _size > 0 AND _data LIKE ? ESCAPE '\\' AND _data NOT LIKE ? ESCAPE '\\'")
                putStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("$escaped/%", "$escaped/%/%"))
                // Only one row is fetched per folder. If that row is hidden or in the recycle bin,
                // the whole folder yields null and no other file is tried.
                putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, 1)
            }
            context.contentResolver.query(collection, arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.MIME_TYPE), args, null)?.use { cursor ->
                if (cursor.moveToFirst()) MediaItemObj(cursor.getLong(0), ContentUris.withAppendedId(collection, cursor.getLong(0)), cursor.getString(1), folder.substringAfterLast('/'), folder, 0, cursor.getInt(2), cursor.getString(3)).takeIf { visibility.isVisible(it) && !RecycleBinUtil.isRecycleBinMedia(it) } else null
            }
        }
    }
    private fun ByteArray.smallBitmap(): android.graphics.Bitmap? = runCatching {
        BitmapFactory.Options().run {
            // The first pass only reads the dimensions into outWidth and outHeight without
            // allocating pixels.
            inJustDecodeBounds = true; BitmapFactory.decodeByteArray(this@smallBitmap, 0, size, this)
            inSampleSize = 1
            // The sample size doubles until the longer side fits within 192 pixels. For a 1000×800
            // image it goes 1, 2, 4, 8, because 1000/4 is 250 and 1000/8 is 125, giving roughly
            // 125×100.
            while (maxOf(outWidth, outHeight) / inSampleSize > 192) inSampleSize *= 2
            inJustDecodeBounds = false; BitmapFactory.decodeByteArray(this@smallBitmap, 0, size, this)
        }
    }.getOrNull()

    /**
     * loadThumbnail exists only from API 29. Below that, and on any failure, the result is null
     * and the type icon is kept.
     */
    private fun thumbnail(context: Context, uri: Uri): android.graphics.Bitmap? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { context.contentResolver.loadThumbnail(uri, Size(128, 128), null) }.getOrNull() else null
    private suspend fun entries(context: Context, kind: String): List<MediaItemObj> {
        val visibility = MediaVisibility(context)
        if (kind == "Favorites") {
            // Favorites come from the database through a Hilt entry point rather than MediaStore.
            // They are filtered like the other lists, and at most three are kept.
            val dao = EntryPointAccessors.fromApplication(context, WidgetDatabase::class.java).database().favoriteDAO
            return dao.widgetFavorites().filter { visibility.isVisible(it) && !RecycleBinUtil.isRecycleBinMedia(it) }.take(3)
        }
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.MIME_TYPE)
        val args = android.os.Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "media_type IN (1,3) AND _size > 0")
            putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Files.FileColumns.DATE_ADDED))
            putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            // Only the newest 96 images and videos by DATE_ADDED are requested. This bounds the
            // scan when many of the newest rows are hidden.
            putInt(ContentResolver.QUERY_ARG_LIMIT, 96)
        }
        val result = mutableListOf<MediaItemObj>(); val seen = mutableSetOf<String>()
        context.contentResolver.query(collection, projection, args, null)?.use { cursor ->
            var scanned = 0
            // The size check runs first, so scanning stops as soon as three items are accepted.
            // The post-increment lets at most 96 rows be examined.
            while (result.size < 3 && scanned++ < 96 && cursor.moveToNext()) {
                val path = cursor.getString(2)
                // The folder is the parent directory of the _data path, or null when the path is
                // missing.
                val folder = path?.let(::File)?.parent
                val item = MediaItemObj(cursor.getLong(0), ContentUris.withAppendedId(collection, cursor.getLong(0)), cursor.getString(1), folder?.substringAfterLast('/'), folder, 0, cursor.getInt(3), cursor.getString(4))
                // For the albums kind, keep only one item per folder
                if (visibility.isVisible(item) && !RecycleBinUtil.isRecycleBinMedia(item) && (kind != "Albums" || seen.add(folder.orEmpty()))) result += item
            }
        }
        return result
    }
}
