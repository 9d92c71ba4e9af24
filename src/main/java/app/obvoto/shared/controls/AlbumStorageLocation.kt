package app.obvoto.shared.controls

/** Where an album's folder lives; [label] is what the storage badge announces. */
enum class AlbumStorageKind(val label: String) {
    OBVOTO("ObvoTo storage"),
    SD_CARD("SD card"),
    DEVICE("Device storage"),
    DRIVE("USB drive"),
    CLOUD("Cloud"),
}

data class AlbumStorageLocation(val kind: AlbumStorageKind, val path: String)
