package app.iso.gk.utils

/**
 * How a grid screen shows its items; stored by name in the settings.
 */
enum class LibraryViewType { GRID, LIST, PATH }
