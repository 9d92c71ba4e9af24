/*
 * Holds one shared composable lambda that draws NoteAttachmentThumbnail for an attachment.
 */
package app.iso.gk.notes

import androidx.compose.runtime.Composable

internal object SharedAttachmentStripSingletons {
    val thumbnail: @Composable (NoteAttachment) -> Unit = { item ->
        NoteAttachmentThumbnail(item)
    }
}
