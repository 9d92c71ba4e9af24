/*
 * Bound reference to MusicPlayerActivity.trackTitle as a two-argument function. Invoking it casts
 * the bound receiver to MusicPlayerActivity and returns that method's title for a media item and
 * its optional metadata.
 */
package app.iso.gk.ui.viewer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TrackTitleReference(
    boundReceiver: Any
) : FunctionReferenceImpl(
    2,
    boundReceiver,
    MusicPlayerActivity::class.java,
    "trackTitle",
    "trackTitle(Landroidx/media3/common/MediaItem;Landroidx/media3/common/MediaMetadata;)Ljava/lang/String;",
    0
), Function2<MediaItem, MediaMetadata?, String> {
    override fun invoke(mediaItem: MediaItem, mediaMetadata: MediaMetadata?): String =
        (receiver as MusicPlayerActivity).trackTitle(mediaItem, mediaMetadata)
}
