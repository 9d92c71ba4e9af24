/*
 * Keeps a location button hidden until a background read finds location data for the current item.
 * refresh builds a key from the item's uri, its modification date and whether location can be
 * read, and does nothing when that key is unchanged unless forced. Without permission, it asks
 * once, only while resumed, and records the ask in preferences. Read results are cached per key,
 * and a finished read updates the button only if the same item is still current. onResume forces a
 * refresh, so a permission granted in between is picked up.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.iso.gk.model.MediaItemObj
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Shows the location button only for items whose location can be read; results are cached per item. */
class ViewerLocationControl(
    private val owner: LifecycleOwner,
    private val context: Context,
    private val manager: FragmentManager,
    private val button: View,
    private val current: () -> MediaItemObj?,
    private val updateVisibility: (Int) -> Unit = { button.visibility = it },
    private val requestPermission: () -> Unit
) : DefaultLifecycleObserver {
    // Keyed by the same string as key, and holds up to 64 results.
    private val cache = LruCache<String, Boolean>(64)
    private var key: String? = null
    private var job: Job? = null
    private var available = false

    init {
        updateVisibility(View.GONE)
        button.setOnClickListener {
            // Clicks do nothing until a read has confirmed location data.
            if (available) current()?.let { item ->
                item.uri?.let { uri ->
                    MediaLocationDialog.show(manager, uri, item.isVideo)
                }
            }
        }
        owner.lifecycle.addObserver(this)
    }

    fun refresh(force: Boolean = false) {
        val item = current()
        val uri: Uri? = item?.uri
        val canReadLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED
        // A change to the permission state alone also changes the key, which forces a new read.
        val next = "$uri:${item?.dateModified}:$canReadLocation"
        if (!force && key == next) return
        job?.cancel()
        // The button is hidden while a new read is pending, so a stale result is never shown.
        updateVisibility(View.GONE)
        available = false
        key = next
        if (uri == null) return
        if (!canReadLocation) {
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val preferences = context.getSharedPreferences("media_location", Context.MODE_PRIVATE)
                if (!preferences.getBoolean("asked", false)) {
                    preferences.edit { putBoolean("asked", true) }
                    requestPermission()
                }
            }
            return
        }
        val cached = cache[next]
        if (cached != null) {
            available = cached
            updateVisibility(if (cached) View.VISIBLE else View.GONE)
            return
        }
        job = owner.lifecycleScope.launch {
            val value = try {
                MediaLocationDialog.read(context, uri, item!!.isVideo) != null
            } catch (error: Exception) {
                // Cancellation is rethrown so that job.cancel still stops the coroutine. Any other
                // failure counts as no location.
                if (error is CancellationException) throw error
                false
            }
            // The result is cached even when it is stale for the current item.
            cache.put(next, value)
            if (key == next && current()?.uri == uri) {
                available = value
                updateVisibility(if (value) View.VISIBLE else View.GONE)
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) = refresh(force = true)
    override fun onDestroy(owner: LifecycleOwner) {
        job?.cancel()
    }
}
