/*
 * Decides which storage or media permissions to request and whether visual media is readable,
 * choosing by API level. On Android 13 and later, images, video and user-selected access are
 * checked separately; earlier versions rely on external storage read. visualMediaAccessSignature
 * packs the grants into bits, so callers can compare states or detect partial access.
 */
package app.iso.gk.utils

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat

val storagePermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
} else {
    arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )
}

/**
 * 0 is PackageManager.PERMISSION_GRANTED.
 */
fun isGranted(permission: String, context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == 0

fun hasVisualMediaAccess(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        isGranted(Manifest.permission.READ_MEDIA_IMAGES, context) ||
            isGranted(Manifest.permission.READ_MEDIA_VIDEO, context) ||
            (Build.VERSION.SDK_INT >= 34 && isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, context))
    } else {
        isGranted(Manifest.permission.READ_EXTERNAL_STORAGE, context)
    }

/**
 * A getter, recomputed on each read. From API 34 it adds the user-selected permission to the
 * request.
 */
val visualMediaPermissions: Array<String>
    get() = if (Build.VERSION.SDK_INT >= 34) {
        arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
    } else {
        storagePermissions
    }

// Bit 1: images, bit 2: video, bit 4: user-selected (partial) access
fun visualMediaAccessSignature(context: Context): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    (if (isGranted(Manifest.permission.READ_MEDIA_IMAGES, context)) 1 else 0) or
        (if (isGranted(Manifest.permission.READ_MEDIA_VIDEO, context)) 2 else 0) or
        (if (Build.VERSION.SDK_INT >= 34 && isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, context)) 4 else 0)
} else {
    // Before API 33, one grant covers both images and video, so it maps to 3 or 0 and never to
    // partial access.
    if (hasVisualMediaAccess(context)) 3 else 0
}

/**
 * Partial means some grant but not both images and video. 4 gives 4 and 3 = 0, so it is limited; 1
 * gives 1, so it is limited; 3 or 7 gives 3, so it is not limited.
 */
fun hasLimitedVisualMediaAccess(context: Context): Boolean =
    visualMediaAccessSignature(context).let { it != 0 && it and 3 != 3 }

@JvmName("hasVisualMediaAccessOn")
fun Context.hasVisualMediaAccess(): Boolean = hasVisualMediaAccess(this)

@JvmName("hasLimitedVisualMediaAccessOn")
fun Context.hasLimitedVisualMediaAccess(): Boolean = hasLimitedVisualMediaAccess(this)
