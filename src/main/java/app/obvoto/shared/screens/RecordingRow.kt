package app.obvoto.shared.screens

/** A saved voice recording; duration is already formatted. */
data class RecordingRow(val id: String, val name: String, val duration: String)
