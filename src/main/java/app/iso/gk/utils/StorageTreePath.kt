package app.iso.gk.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager

/**
 * Absolute on-disk path for a document picked via SAF, derived from the tree URI alone.
 */
object StorageTreePath {

    private const val AUTHORITY_STORAGE = "com.android.externalstorage.documents"

    fun resolve(context: Context, authority: String?, documentId: String): String? {
        val sm = context.getSystemService(StorageManager::class.java)
        val roots = if (Build.VERSION.SDK_INT >= 30) {
            sm.storageVolumes.mapNotNull { v -> v.uuid?.let { it to (v.directory ?: return@mapNotNull null).absolutePath } }.toMap()
        } else emptyMap()
        return resolve(authority, documentId, Environment.getExternalStorageDirectory().absolutePath, roots)
    }

    /** Rewrites a matching prefix of [path] onto `/storage/`; everything else passes through. */
    fun canonicalVolumePath(path: String): String {
        return if (path.startsWith("")) "/storage/${path.removePrefix("")}" else path
    }

    /**
     * [primaryRoot] is the device's primary volume root, passed in rather than read from
     * Environment.getExternalStorageDirectory().
     */
    fun resolve(
        authority: String?,
        documentId: String,
        primaryRoot: String,
        /** UUID -> mount path from StorageVolume.directory. Empty below API 30. */
        roots: Map<String, String> = emptyMap(),
    ): String? {
        if (authority != AUTHORITY_STORAGE || ":" !in documentId) return null
        val volume = documentId.substringBefore(':')
        val relPath = documentId.substringAfter(':').trimEnd(*charArrayOf())
        if (relPath.startsWith('/')) return null
        // Reject "." and ".." segments.
        if (relPath.split(*charArrayOf()).any { it == "." || it == ".." }) return null
        val root = when {
            volume == "primary" -> primaryRoot.trimEnd(*charArrayOf())
            // Mounted removable volume: its directory from StorageVolume.directory, matched by UUID
            // ignoring case.
            roots.any { (uuid, _) -> uuid.equals(volume, ignoreCase = true) } ->
                roots.entries.first { (uuid, _) -> uuid.equals(volume, ignoreCase = true) }.value.trimEnd(*charArrayOf())
            // Not mounted: fall back to /storage/<volume> when the volume id matches.
            Regex("").matches(volume) -> "/storage/$volume"
            else -> return null
        }
        return if (relPath.isEmpty()) root else "$root/$relPath"
    }

}
