/*
 * Maps each ad-bearing screen or sheet to an ad unit id, and picks a placement for a sort-settings
 * target or a music category label. Callers get a placement from forTarget or forMusicCategory,
 * then call unitId, which gives every placement the same shared demo unit when test ads are on.
 */
package app.iso.gk.ui.viewer

import app.iso.gk.utils.SettingsSortTarget

enum class AdPlacement(val productionUnitId: String) {
    FILES_HOME("YOUR_AD_UNIT_ID_FILES_HOME"),
    FILES_OPEN_FOLDER("YOUR_AD_UNIT_ID_FILES_OPEN_FOLDER"),
    MUSIC_FAVORITES("YOUR_AD_UNIT_ID_MUSIC_FAVORITES"),
    MUSIC_PLAYLISTS("YOUR_AD_UNIT_ID_MUSIC_PLAYLISTS"),
    MUSIC_ARTISTS("YOUR_AD_UNIT_ID_MUSIC_ARTISTS"),
    MUSIC_PLAYER_COVER("YOUR_AD_UNIT_ID_MUSIC_PLAYER_COVER"),
    MUSIC_UP_NEXT("YOUR_AD_UNIT_ID_MUSIC_UP_NEXT"),
    MUSIC_ALBUM_SONG_LIST("YOUR_AD_UNIT_ID_MUSIC_ALBUM_SONG_LIST"),
    MUSIC_ALBUMS_SCREEN("YOUR_AD_UNIT_ID_MUSIC_ALBUMS_SCREEN"),
    MUSIC_ALBUMS_SHEET("YOUR_AD_UNIT_ID_MUSIC_ALBUMS_SHEET"),
    MUSIC_TRACKS("YOUR_AD_UNIT_ID_MUSIC_TRACKS"),
    LIBRARY("YOUR_AD_UNIT_ID_LIBRARY"),
    ALBUMS("YOUR_AD_UNIT_ID_ALBUMS"),
    OPENED_ALBUM("YOUR_AD_UNIT_ID_OPENED_ALBUM"),
    TRASH("YOUR_AD_UNIT_ID_TRASH"),
    FAVORITES("YOUR_AD_UNIT_ID_FAVORITES"),
    MEDIA_VIEWER("YOUR_AD_UNIT_ID_MEDIA_VIEWER"),
    VIDEO_EDITOR("YOUR_AD_UNIT_ID_VIDEO_EDITOR"),
    PHOTO_EDITOR("YOUR_AD_UNIT_ID_PHOTO_EDITOR"),
    DUPLICATE_RESULTS("YOUR_AD_UNIT_ID_DUPLICATE_RESULTS");

    /**
     * With testAds true, all placements return the single DEMO_UNIT_ID, so every screen shares one
     * unit. Otherwise the placement's own productionUnitId is returned.
     */
    fun unitId(testAds: Boolean = false): String =
        if (testAds) DEMO_UNIT_ID else productionUnitId

    companion object {
        const val DEMO_APP_ID = "ca-app-pub-3940256099942544~3347511713"
        const val DEMO_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"
        const val PRODUCTION_APP_ID = "YOUR_ADMOB_APP_ID"

        /**
         * With no else branch, this when must cover every SettingsSortTarget. MUSIC deliberately
         * shares the ALBUMS placement rather than any MUSIC_ placement.
         */
        fun forTarget(target: SettingsSortTarget): AdPlacement = when (target) {
            SettingsSortTarget.LIBRARY -> LIBRARY
            SettingsSortTarget.FILES -> FILES_HOME
            SettingsSortTarget.ALBUMS,
            SettingsSortTarget.MUSIC -> ALBUMS
            SettingsSortTarget.OPENED_ALBUM -> OPENED_ALBUM
            SettingsSortTarget.FAVORITES -> FAVORITES
            SettingsSortTarget.RECYCLE_BIN -> TRASH
        }

        /**
         * Matches exact, case-sensitive labels. Any other string, such as "playlist" or an unknown
         * category, falls back to MUSIC_ALBUMS_SCREEN.
         */
        fun forMusicCategory(category: String): AdPlacement = when (category) {
            "Playlist" -> MUSIC_PLAYLISTS
            "Artists" -> MUSIC_ARTISTS
            "Favorites" -> MUSIC_FAVORITES
            "Tracks" -> MUSIC_TRACKS
            else -> MUSIC_ALBUMS_SCREEN
        }
    }
}
