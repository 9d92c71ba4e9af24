package app.iso.gk.ui.viewer

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity

/** Validates an external view/edit request before it reaches a concrete viewer. */
object ExternalDocumentEntry {

    /**
     * Returns the viewer or editor intent for [incoming], or null when the request is unsupported or unsafe.
     */
    fun target(context: Context, incoming: Intent): Intent? {
        // Only view and edit requests are forwarded.
        if (
            incoming.action != Intent.ACTION_VIEW &&
            incoming.action != Intent.ACTION_EDIT
        ) return null
        val uri = incoming.data ?: return null
        // Only content URIs are accepted; file and other schemes are rejected.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null

        // Reject blank authorities and authorities carrying user info.
        val authority = uri.authority.orEmpty()
        if (authority.isBlank() || authority.contains('@')) return null
        // A URI with a fragment is rejected.
        if (uri.fragment != null) return null

        // Never forward a read grant for one of this app's own providers.
        @Suppress("DEPRECATION")
        val ownAuthorities = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            .providers.orEmpty()
            .flatMap { provider -> provider.authority.orEmpty().split(';') }
        // A provider's authority attribute may list several authorities separated by ';', so each
        // one is compared, ignoring case.
        if (ownAuthorities.any { it.equals(authority, ignoreCase = true) }) return null

        // A MIME type is required; lowercasing lets the prefix checks match any case.
        val mime = incoming.type?.lowercase() ?: return null
        // Editing is only supported for images and videos.
        val viewerClass: Class<*> = when {
            incoming.action == Intent.ACTION_EDIT && mime.startsWith("image/") ->
                PhotoEditActivity::class.java
            incoming.action == Intent.ACTION_EDIT && mime.startsWith("video/") ->
                VideoEditActivity::class.java
            // Edit requests for any other type are rejected.
            incoming.action == Intent.ACTION_EDIT -> return null
            // Images and videos both open in VideoPlayerActivity.
            mime.startsWith("image/") || mime.startsWith("video/") ->
                VideoPlayerActivity::class.java
            mime.startsWith("audio/") -> MusicPlayerActivity::class.java
            mime == "application/pdf" -> PdfViewerActivity::class.java
            else -> FileViewerActivity::class.java
        }
        // Carries over the action and the lowercased type, and grants read access to this URI
        // only.
        return Intent(context, viewerClass)
            .setAction(incoming.action)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
