/*
 * Decides which settings targets support changing grid columns and what column caps apply to each.
 * Albums, opened album and library count as wide media targets. They get a larger stored cap and a
 * width-based cap from BrowseColumnRange, while the other supported targets stay at STANDARD_MAX.
 * displayMaximum adjusts an ordinary cap for cover screens and landscape through
 * GalleryColumnDefaults. next hands the actual layout and column step to BrowseColumnTransition
 * and rewraps its result as the local Change type.
 */
package app.iso.gk.utils

import android.content.Context

import app.obvoto.shared.gestures.BrowseColumnRange
import app.obvoto.shared.gestures.BrowseColumnTransition
import app.obvoto.shared.gestures.GalleryColumnDefaults

object GridColumnTransition {

    const val STANDARD_MAX = 8
    const val WIDE_MAX = 10

    data class Change(val layout: LibraryViewType, val columns: Int)

    fun supports(target: SettingsSortTarget): Boolean =
        target in setOf(
            SettingsSortTarget.ALBUMS,
            SettingsSortTarget.OPENED_ALBUM,
            SettingsSortTarget.LIBRARY,
            SettingsSortTarget.FAVORITES,
            SettingsSortTarget.RECYCLE_BIN,
            SettingsSortTarget.FILES
        )

    fun hasWideMediaColumns(target: SettingsSortTarget): Boolean =
        target in setOf(
            SettingsSortTarget.ALBUMS,
            SettingsSortTarget.OPENED_ALBUM,
            SettingsSortTarget.LIBRARY
        )

    /**
     * Fixed cap that does not depend on screen width, for example LIBRARY gives 10 and FILES gives
     * 8.
     */
    fun storedMaximum(target: SettingsSortTarget): Int =
        if (hasWideMediaColumns(target)) WIDE_MAX else STANDARD_MAX

    fun maximum(target: SettingsSortTarget, widthDp: Int): Int =
        if (hasWideMediaColumns(target)) BrowseColumnRange.maximum(widthDp) else STANDARD_MAX

    /**
     * The cover flag is true only for a wide media target shown on a cover screen, and landscape
     * defaults to the current window check made at call time.
     */
    fun displayMaximum(
        target: SettingsSortTarget,
        context: Context,
        ordinaryMaximum: Int,
        landscape: Boolean = WindowLayoutUtil.shouldUseLandscapeColumns(context)
    ): Int = GalleryColumnDefaults.maximum(
        hasWideMediaColumns(target) && FoldCoverColumns.isCover(context),
        landscape,
        ordinaryMaximum
    )

    /**
     * A null result from BrowseColumnTransition passes through as null, so callers must treat null
     * as no change.
     */
    fun next(
        layout: LibraryViewType,
        columns: Int,
        step: Int,
        max: Int = STANDARD_MAX,
        minGrid: Int = 1
    ): Change? =
        BrowseColumnTransition.next(layout, columns, step, max, minGrid)?.let { Change(it.layout, it.columns) }
}
