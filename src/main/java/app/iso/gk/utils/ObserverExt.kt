package app.iso.gk.utils

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Registers a content observer for MediaStore image and video changes.
 *
 * @param observer The function to call when media changes. Receives the changed URI, or null when unknown.
 */
fun ContentResolver.registerMediaObserver(observer: (Uri?) -> Unit): ContentObserver {
    val handler = Handler(Looper.getMainLooper())
    val contentObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            observer(null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            observer(uri)
        }

        // Overriding the batch form stops the framework from also routing each uri through the
        // single-uri overloads, so each uri is reported once.
        override fun onChange(selfChange: Boolean, uris: Collection<Uri>, flags: Int) {
            uris.forEach { observer(it) }
        }
    }

    val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    // Descendants are included so changes to individual item uris are delivered too.
    registerContentObserver(videoUri, true, contentObserver)
    registerContentObserver(imageUri, true, contentObserver)

    // The caller must unregister this observer.
    return contentObserver
}
