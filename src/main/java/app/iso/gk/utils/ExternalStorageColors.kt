/*
 * Gives each removable storage volume a lasting tint colour and applies it to image views. Volume
 * ids come from /storage/XXXX-XXXX paths or external-storage tree URIs and serve, upper-cased, as
 * keys in the external_volume_colors preferences. color only hands out a new colour when refresh,
 * throttled to 30 seconds, lists the id as attached and removable. assign then stores an unused
 * palette entry or a random pastel.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.widget.ImageView
import kotlin.random.Random

/** Fixed palette first; random fallback generation stays on the pastel rule. */
object ExternalStorageColors {
    /**
     * Twelve opaque colours tried before any random one; assign picks randomly among those not yet
     * stored.
     */
    private val palette = listOf(
        0xFFFFB74DL.toInt(),
        0xFF80CBC4L.toInt(),
        0xFFCE93D8L.toInt(),
        0xFF90CAF9L.toInt(),
        0xFFF48FB1L.toInt(),
        0xFFA5D6A7L.toInt(),
        0xFFFFF176L.toInt(),
        0xFFB39DDBL.toInt(),
        0xFF80DEEAL.toInt(),
        0xFFFFAB91L.toInt(),
        0xFFC5E1A5L.toInt(),
        0xFFB0BEC5L.toInt(),
    )

    // Matches /storage/XXXX-XXXX volume paths and captures the volume id.
    private val MOUNT_ID = Regex("""^/storage/([0-9a-fA-F]{4}-[0-9a-fA-F]{4})(?:/.*)?$""")
    /**
     * Starts 30 seconds in the past so the first refresh always runs, since elapsedRealtime is
     * never negative.
     */
    private var refreshed = -30_000L
    private var attached: Set<String> = emptySet()

    /** Upper-case volume id of a path below /storage, or null. */
    fun volume(path: String?): String? = path?.let(StorageTreePath::canonicalVolumePath)
        ?.let(MOUNT_ID::matchEntire)?.groupValues?.get(1)?.uppercase()
    /**
     * A tree id such as 1a2b-3c4d:DCIM becomes /storage/1a2b-3c4d and then goes through volume;
     * other authorities, or ids that throw, give null.
     */
    fun grantVolume(uri: Uri): String? = runCatching {
        if (uri.authority != "com.android.externalstorage.documents") null
        else DocumentsContract.getTreeDocumentId(uri).substringBefore(':')
            .let { "/storage/$it" }.let(::volume)
    }.getOrNull()

    /**
     * Recomputes the ids of attached removable volumes, at most once every 30 seconds.
     */
    private fun refresh(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now - refreshed < 30_000L) return
        refreshed = now
        val app = context.applicationContext
        // Ids of volumes holding an app files directory; a removable volume absent here still
        // counts as attached.
        val mounted = app.getExternalFilesDirs(null).filterNotNull()
            .mapNotNull { volume(it.path) }.toSet()
        // A volume needs a uuid and must be removable, plus one of: a /mnt/media_rw/ directory,
        // absence from mounted, or a description containing usb or ssd.
        attached = app.getSystemService(StorageManager::class.java).storageVolumes
            .mapNotNull { volume ->
                val id = volume.uuid?.uppercase() ?: return@mapNotNull null
                val name = volume.getDescription(app).lowercase()
                // Before Android R the path stays empty, so the /mnt/media_rw/ test never passes
                // there.
                val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) volume.directory?.path.orEmpty() else ""
                id.takeIf {
                    volume.isRemovable && (
                        path.startsWith("/mnt/media_rw/") ||
                            it !in mounted || "usb" in name || "ssd" in name
                        )
                }
            }.toSet()
    }

    /** Returns the stored colour of a volume, assigning one only to currently attached removable volumes. */
    @Synchronized fun color(context: Context, id: String?): Int? {
        if (id == null) return null
        val key = id.uppercase()
        val prefs = context.applicationContext.getSharedPreferences("external_volume_colors", Context.MODE_PRIVATE)
        // A stored colour is returned even when the volume is no longer attached.
        if (prefs.contains(key)) return prefs.getInt(key, -1)
        refresh(context)
        return if (key in attached) assign(context, key) else null
    }

    @Synchronized internal fun assign(context: Context, id: String): Int {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("external_volume_colors", Context.MODE_PRIVATE)
        val key = id.uppercase()
        if (prefs.contains(key)) return prefs.getInt(key, -1)
        // Every Int in these preferences counts as taken, so two volumes never get the same
        // colour.
        val used = prefs.all.values.mapNotNull { it as? Int }.toSet()
        var color = palette.filterNot(used::contains).randomOrNull() ?: Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360f, .45f, 1f))
        // Random hues at saturation 0.45 and full value are redrawn until one differs from every
        // stored colour.
        while (color in used) color = Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360f, .45f, 1f))
        prefs.edit().putInt(key, color).apply()
        return color
    }

    /**
     * path picks the tint colour, location only the badge; a null colour clears the tint.
     */
    fun bind(view: ImageView?, path: String?, location: String? = path) {
        if (view == null) return
        StorageLocationBadge.bind(view, location)
        val c = color(view.context, volume(path))
        view.imageTintList = c?.let(ColorStateList::valueOf)
    }
}
