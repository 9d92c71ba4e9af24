/*
 * Stores user-chosen song covers as JPEG files in the app's private files folder. Each key, the
 * song uri string, maps to the file's absolute path in a private preferences file. choose() opens
 * a single-item picker. save() renders the picked image through Glide as a 512x512 crop, records
 * its path and only then deletes the cover it replaced. file() resolves a key back to a file, and
 * renamed() moves a mapping when a key changes.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.edit.EditorMediaPicker
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MusicCoverStore {

    private var settings: SharedPreferences? = null

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("music_covers", Context.MODE_PRIVATE).also { settings = it }

    // Only answers once prefs() has been called at least once.
    fun revision(key: String?): String? = key?.let { settings?.getString(it, null) }

    fun file(context: Context, key: String): File? {
        val path = prefs(context).getString(key, null) ?: return null
        // Returns null both when no path is stored and when the stored path no longer points to a
        // file.
        return File(path).takeIf { it.isFile }
    }

    suspend fun save(context: Context, key: String, source: Uri) = withContext(Dispatchers.IO) {
        val folder = File(context.filesDir, "music-covers").apply { mkdirs() }
        // A fresh random name keeps the new cover from overwriting the current one while it is
        // still being written.
        val target = File(folder, "${UUID.randomUUID()}.jpg")
        try {
            writeArtwork(context, target, source)
            val replaced = file(context, key)
            // commit() returns false on failure. check turns that into an exception, so the catch
            // deletes the new file and the old mapping and file stay in place.
            check(prefs(context).edit().putString(key, target.absolutePath).commit())
            replaced?.delete()
        } catch (t: Exception) {
            target.delete()
            throw t
        }
    }

    internal fun writeArtwork(context: Context, output: File, source: Uri) {
        val target = Glide.with(context.applicationContext)
            .asBitmap()
            .load(source)
            .override(512, 512)
            .centerCrop()
            .submit()
        try {
            // Blocks for up to 30 seconds, which is why save runs this on Dispatchers.IO.
            val artwork = target.get(30, TimeUnit.SECONDS)
            FileOutputStream(output).use { stream ->
                check(artwork.compress(Bitmap.CompressFormat.JPEG, 92, stream))
            }
        } finally {
            // Releases the Glide request whether the write succeeded or threw.
            Glide.with(context.applicationContext).clear(target)
        }
    }

    fun choose(activity: FragmentActivity, item: MediaItemObj, onChanged: () -> Unit = {}) {
        val manager = activity.supportFragmentManager
        // The tag check stops a second picker from opening while one is already shown.
        if (manager.findFragmentByTag("song-cover-picker") != null) return
        EditorMediaPicker.create(1).apply {
            onPicked = { selected ->
                selected.firstOrNull()?.let { source ->
                    activity.lifecycleScope.launch {
                        // onChanged runs only after the save finished. Any exception from the save
                        // shows the toast instead.
                        runCatching { save(activity, item.uri.toString(), source) }
                            .onSuccess { onChanged() }
                            .onFailure {
                                Toast.makeText(activity, "Could not save song cover", Toast.LENGTH_LONG).show()
                            }
                    }
                }
            }
        }.show(manager, "song-cover-picker")
    }

    fun renamed(context: Context, old: String, new: String) {
        if (old == new) return
        // Does nothing when the old key has no cover. Otherwise any entry already under the new
        // key is overwritten.
        val path = prefs(context).getString(old, null) ?: return
        prefs(context).edit().remove(old).putString(new, path).apply()
    }
}
