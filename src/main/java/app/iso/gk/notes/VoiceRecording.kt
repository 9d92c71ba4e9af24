package app.iso.gk.notes

import android.net.Uri
import java.io.File

/** A saved clip in files/notes-recordings; duration is in milliseconds. */
data class VoiceRecording(
    val id: String,
    val profile: String,
    val name: String,
    val path: String,
    val duration: Long,
    val created: Long
) {
    /** The recording as a note attachment; deleteRecording finds it again by kind "voice" and path. */
    fun attachment() = NoteAttachment(id, Uri.fromFile(File(path)).toString(), name, "audio/mp4", "voice", path)
}
