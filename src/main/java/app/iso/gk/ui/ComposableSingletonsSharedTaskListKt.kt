/*
 * Wraps NoteAttachmentThumbnail in a single shared composable lambda that the task list can pass
 * per attachment.
 */
package app.iso.gk.ui

import androidx.compose.runtime.Composable
import app.iso.gk.notes.NoteAttachment
import app.iso.gk.notes.NoteAttachmentThumbnail

internal object ComposableSingletonsSharedTaskListKt {
  @JvmField
  internal val attachmentThumbnail: @Composable (NoteAttachment) -> Unit = @Composable() { it ->
    NoteAttachmentThumbnail(it)
  }
}
