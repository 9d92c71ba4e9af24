/*
 * Rebuilds the filtered song list through MusicQueueUi.showFilter, but only when the source
 * revision differs from the last rendered one. Otherwise the visible entries, count text and empty
 * state are left as they are.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private fun refreshSongsIfRevised(
    sourceRevision: Int,
    renderedSourceRevision: Ref.IntRef,
    moving: Ref.BooleanRef,
    positions: Ref.ObjectRef<List<Int>?>,
    source: MusicQueueUi.Songs,
    sort: Ref.IntRef,
    adRows: SongSheetAdRows?,
    ads: GridNativeAds,
    count: Int?,
    countLimit: Int?,
    query: MutableState<String>,
    entries: MutableState<List<MusicQueueUi.Entry>>,
    revision: MutableIntState,
    emptyVisible: MutableState<Boolean>,
    countText: MutableState<String>
) {
    // showFilter is handed renderedSourceRevision along with the UI state it rebuilds.
    if (sourceRevision != renderedSourceRevision.element) {
        MusicQueueUi.showFilter(
            moving,
            positions,
            source,
            sort,
            adRows,
            ads,
            renderedSourceRevision,
            count,
            countLimit,
            query,
            entries,
            revision,
            emptyVisible,
            countText
        )
    }
}
