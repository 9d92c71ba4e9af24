/*
 * Fills the activity's width, height and, for a video, its duration. A video is read with
 * MediaMetadataRetriever, and an image with a bounds-only BitmapFactory decode.
 */
package app.iso.gk.ui.edit

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever

/** Reads the source's dimensions and, for a video, its duration. */
internal suspend fun TextCompositionActivity . readSourceSize ( ) {
    if ( video ) MediaMetadataRetriever ( ) . run {
        try {
            setDataSource ( source )
            width = extractMetadata ( MediaMetadataRetriever . METADATA_KEY_VIDEO_WIDTH ) !! . toInt ( )
            height = extractMetadata ( MediaMetadataRetriever . METADATA_KEY_VIDEO_HEIGHT ) !! . toInt ( )
            val rotation = extractMetadata ( MediaMetadataRetriever . METADATA_KEY_VIDEO_ROTATION ) ?. toIntOrNull ( ) ?: 0
            // A 90 or 270 degree rotation swaps the axes, so a 1920x1080 stream tagged 90 is
            // reported as 1080x1920.
            if ( rotation % 180 != 0 ) {
                val originalWidth = width
                width = height
                height = originalWidth
            }
            // A reported duration of 0 is raised to 1.
            duration = extractMetadata ( MediaMetadataRetriever . METADATA_KEY_DURATION ) !! . toLong ( ) . coerceAtLeast ( 1 )
        } finally {
            release ( )
        }
    } else BitmapFactory . Options ( ) . apply {
        // Only the header is read, so no pixels are allocated. An unreadable file leaves the sizes
        // non-positive, and the require call then throws.
        inJustDecodeBounds = true
        BitmapFactory . decodeFile ( source , this )
        width = outWidth
        height = outHeight
        require ( width > 0 && height > 0 )
    }
}
