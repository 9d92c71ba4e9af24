/*
 * Loads catalog entries for a context. A null context throws a NullPointerException before any
 * loading starts.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context

import app.iso.gk.ui.viewer.MusicCatalog

internal suspend fun MusicAlbumsFragment.loadEntries(
    context: Context?,
    ): List<MusicCatalog.Entry> =
    MusicCatalog.entries(context!!)
