package app.iso.gk.utils

/**
 * Where the recycle bin album stands among the sorted albums.
 */
enum class RecycleBinPosition { FIRST, LAST }
