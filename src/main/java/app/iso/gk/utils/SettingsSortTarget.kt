package app.iso.gk.utils

/**
 * The screen whose sort, view type and column settings are read or written.
 */
enum class SettingsSortTarget { ALBUMS, LIBRARY, OPENED_ALBUM, FAVORITES, MUSIC, FILES, RECYCLE_BIN }
