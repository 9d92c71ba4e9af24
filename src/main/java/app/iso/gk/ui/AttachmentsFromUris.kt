/*
 * Maps each URI to a note attachment built with the application context.
 */
package app.iso.gk.ui

import android.net.Uri
import app.iso.gk.notes.NoteAttachment

internal suspend fun NoteEditorActivity.attachmentsFromUris(uris: List<Uri>): List<NoteAttachment> =
    uris.map { NoteAttachment.uri(applicationContext, it) }
