package app.obvoto.shared.screens

/** The ZIP extraction sheet: target folder name, destination, mode and progress message. */
data class ZipExtractionState(
    val folderName: String = "",
    val destinationHint: String = "",
    val createFolder: Boolean = true,
    val busy: Boolean = false,
    val message: String = "",
)
