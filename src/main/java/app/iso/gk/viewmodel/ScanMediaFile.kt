/*
 * Turns the callback-based media scanner into a suspending call that returns the scanned file's
 * Uri, or null.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Resumes once, when the scanner reports the single path as scanned.
 */
private suspend fun scanMediaFile(app: Application, location: String): Uri? = suspendCancellableCoroutine { continuation ->
    android.media.MediaScannerConnection.scanFile(app, arrayOf(location), null,
        MediaScannerConnection.OnScanCompletedListener { _, uri -> continuation.resume(uri) })
}
