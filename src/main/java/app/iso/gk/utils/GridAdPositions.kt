/*
 * Lays out source items in a grid of columns and mixes numbered ad slots in among them. It
 * produces rows where each entry is a source index, an ad slot or a spacer, each with a column
 * span. Every rebuild method fills rows and the reverse index from source to row position, then
 * calls indexSpans to record each row's start column and grid line. retainAnchors and
 * removeSourcePrefix adjust a layout that is already built, and scaleSpans widens it. The lookup
 * methods read whatever layout is current.
 */
package app.iso.gk.utils

import kotlin.random.Random

class GridAdPositions {
    var rows: List<Row> = emptyList()
        private set

    /**
     * Maps a source index to its position in rows; each rebuild resizes it to the source count.
     */
    private var reverse = IntArray(0)
    private var columns = 1
    /**
     * Per row, the column where the row starts on its grid line, and the number of that line, both
     * filled by indexSpans.
     */
    private var spanIndices = IntArray(0)
    private var spanGroups = IntArray(0)

    /**
     * A row with source >= 0 is an item, one with slot >= 0 is an ad, and one with both at -1 is a
     * spacer; spacerBefore holds the source that the spacer pushes onto a new line.
     */
    data class Row(val source: Int = -1, val slot: Int = -1, val span: Int = 1, val spacerBefore: Int = -1)

    private fun indexSpans() {
        spanIndices = IntArray(rows.size)
        spanGroups = IntArray(rows.size)
        var filled = 0
        var group = 0
        rows.forEachIndexed { index, row ->
            if (filled + row.span > columns) { group++; filled = 0 }
            spanIndices[index] = filled
            spanGroups[index] = group
            filled += row.span
            if (filled == columns) { group++; filled = 0 }
        }
    }

    /**
     * Multiplies the column count and every span by factor, so the grid keeps its shape at a finer
     * resolution; a factor below 1 throws IllegalArgumentException.
     */
    fun scaleSpans(factor: Int) {
        require(factor >= 1)
        if (factor == 1) return
        columns *= factor
        rows = rows.map { it.copy(span = it.span * factor) }
        indexSpans()
    }

    fun spanIndex(position: Int): Int = spanIndices.getOrElse(position) { 0 }
    fun spanGroup(position: Int): Int = spanGroups.getOrElse(position) { 0 }

    /**
     * Uses seeded random ad rows when randomRowBlocks and enabled are both set, and otherwise a
     * deterministic scheme that counts rows since the last ad. An omitted slot still uses up its
     * number, so later slots keep theirs.
     */
    fun rebuild(
        count: Int,
        columns: Int,
        wide: Boolean,
        seed: Int,
        enabled: Boolean,
        omitted: Set<Int> = emptySet(),
        firstRows: Int = 4,
        repeatRows: Int = 4,
        randomRowBlocks: Boolean = false,
        adColumns: Int? = null,
        sourceSpan: (Int) -> Int = { 1 },
    ) {
        val span = columns.coerceAtLeast(1)
        this.columns = span
        // Ads span adColumns if it is given, else the full width when wide, else one column,
        // clamped to 1..span.
        val slotSpan = (adColumns ?: if (wide) span else 1).coerceIn(1, span)
        val out = ArrayList<Row>()
        reverse = IntArray(count)
        if (randomRowBlocks && enabled) {
            val rng = Random(seed)
            // nextRowAd is an absolute row count from the top, not a count of rows since the
            // previous ad.
            var nextRowAd = rng.nextInt(5)
            var adColumn = if (wide) 0 else rng.nextInt(span)
            var column = 0
            var currentRow = 0
            var slot = 0
            for (source in 0 until count) {
                val sourceSpan = sourceSpan(source).coerceIn(1, span)
                if (column + sourceSpan > span) {
                    currentRow++
                    column = 0
                }
                if (currentRow >= nextRowAd && column >= adColumn) {
                    if (slot !in omitted) {
                        out += Row(slot = slot, span = slotSpan)
                        column += slotSpan
                        if (column >= span) {
                            currentRow++
                            column = 0
                        }
                    }
                    // Single-column grids place an ad every ten rows; otherwise the target grows
                    // with the slot, for example slot 2 targets rows 25 to 34.
                    nextRowAd = if (span == 1) nextRowAd + 10 else slot * 10 + 5 + rng.nextInt(10)
                    slot++
                    adColumn = if (wide) 0 else rng.nextInt(span)
                }
                // The ad may have moved the cursor so that the source no longer fits on this line.
                if (column + sourceSpan > span) {
                    currentRow++
                    column = 0
                }
                reverse[source] = out.size
                out += Row(source = source, span = sourceSpan)
                column += sourceSpan
                if (column >= span) {
                    currentRow++
                    column = 0
                }
            }
            rows = out
            indexSpans()
            return
        }
        // wideSlot is a wide ad narrower than the grid, so it needs a start column; adColumnRange
        // counts the valid starts, for example span 4 and slotSpan 2 give starts 0, 1 and 2.
        val wideSlot = wide && slotSpan < span
        val adColumnRange = span - slotSpan + 1
        var adColumn = if (wideSlot) {
            seed.mod(adColumnRange)
        } else {
            seed.mod(span)
        }
        var column = 0
        var currentRow = 0
        var slot = 0
        for (source in 0 until count) {
            val sourceSpan = sourceSpan(source).coerceIn(1, span)
            val wrapped = column + sourceSpan > span
            if (wrapped) { currentRow++; column = 0 }
            // currentRow resets to 0 after each slot, so the first ad waits firstRows rows and
            // later ads wait repeatRows.
            val requiredRows = if (slot == 0) firstRows else repeatRows
            // A partial-width wide ad must start exactly at adColumn, on a line the source did not
            // just wrap to and beside a source that is not full width; a full-width ad needs
            // column 0; otherwise any column at or past adColumn qualifies.
            val lane = if (wideSlot) !wrapped && column == adColumn && sourceSpan < span else if (wide) column == 0 else column >= adColumn
            // Example with 3 columns, seed 4, firstRows 4 and spans of 1: adColumn is 1, and
            // source 12 opens row 4 at column 0 but misses the lane. Slot 0 therefore goes before
            // source 13 at column 1, and source 13 lands in column 2.
            if (enabled && currentRow >= requiredRows && lane) {
                if (slot !in omitted) {
                    out += Row(slot = slot, span = slotSpan)
                    column += if (wide && !wideSlot && column > 0) -column + slotSpan else slotSpan
                    if (column >= span) column = 0
                }
                // After each slot, a partial-width wide ad moves one start column to the right,
                // wrapping within adColumnRange; other ads take a column derived from the seed
                // that mod keeps within 0 until span.
                slot++
                adColumn = if (wideSlot) (seed.mod(adColumnRange) + slot).mod(adColumnRange)
                    else (seed + slot * 1103515245).mod(span)
                // If the ad left too little room, the source starts at column 0.
                if (column + sourceSpan > span) column = 0
                currentRow = 0
            }
            reverse[source] = out.size
            out += Row(source = source, span = sourceSpan)
            column += sourceSpan
            if (column >= span) { currentRow++; column = 0 }
        }
        rows = out
        indexSpans()
    }

    /**
     * Works like the random scheme of rebuild, but each ad targets rows slot*15+5 to slot*15+19. A
     * source may force a line break before it, adEligible can block an ad before a source, and
     * adSpanAt can size each ad. The local place helper does all the row and column counting.
     */
    fun rebuildAlbumBlocks(
        count: Int, columns: Int, seed: Int, enabled: Boolean,
        omitted: Set<Int> = emptySet(), adSpan: Int = 1,
        adSpanAt: ((Int) -> Int)? = null,
        breakBefore: (Int) -> Boolean = { false },
        adEligible: (Int) -> Boolean = { true },
        sourceSpan: (Int) -> Int = { 1 },
    ) {
        val span = columns.coerceAtLeast(1)
        this.columns = span
        val slotSpan = adSpan.coerceIn(1, span)
        val rng = Random(seed)
        var row = 0
        var column = 0
        var nextRow = rng.nextInt(5)
        var adColumn = rng.nextInt(span - slotSpan + 1)
        var slot = 0
        val out = ArrayList<Row>()
        reverse = IntArray(count)
        fun place(value: Row) {
            if (column + value.span > span) { row++; column = 0 }
            out += value
            column += value.span
            if (column == span) { row++; column = 0 }
        }
        for (source in 0 until count) {
            // Fills the rest of the current line with a spacer so the source begins a new line; an
            // empty line gets no spacer.
            if (breakBefore(source) && column > 0) place(Row(span = span - column, spacerBefore = source))
            val sourceSpan = sourceSpan(source).coerceIn(1, span)
            val requestedAdSpan = adSpanAt?.invoke(source)?.coerceIn(1, span) ?: slotSpan
            val adLimit = span - requestedAdSpan
            // Clamps the drawn column so the requested ad still fits; for example, column 3 with 4
            // columns and a 2-wide ad becomes 2.
            val requiredColumn = adColumn.coerceAtMost(adLimit)
            if (column + sourceSpan > span) { row++; column = 0 }
            // A full-width source also admits the ad once the target row is reached, so the ad
            // lands before it.
            if (enabled && adEligible(source) && row >= nextRow && (column >= requiredColumn || sourceSpan == span)) {
                if (slot !in omitted) place(Row(slot = slot, span = requestedAdSpan))
                nextRow = slot * 15 + 5 + rng.nextInt(15)
                adColumn = rng.nextInt(adLimit + 1)
                slot++
            }
            reverse[source] = out.size
            place(Row(source = source, span = sourceSpan))
        }
        rows = out
        indexSpans()
    }

    /**
     * Gives each source one full-width row and inserts an ad after sources 4, 19, 34 and so on.
     */
    fun rebuildTracks(count: Int, columns: Int, enabled: Boolean, omitted: Set<Int> = emptySet()) {
        val span = columns.coerceAtLeast(1)
        this.columns = span
        reverse = IntArray(count)
        val out = ArrayList<Row>()
        var slot = 0
        for (source in 0 until count) {
            reverse[source] = out.size
            out += Row(source = source, span = span)
            if (enabled && source + 1 >= 5 && (source - 4) % 15 == 0) {
                if (slot !in omitted) out += Row(slot = slot, span = span)
                slot++
            }
        }
        rows = out
        indexSpans()
    }

    /**
     * Keeps ads beside the same items across a data change. Each slot rendered in both layouts is
     * tied to the key of the source that followed it in previous, then placed before the current
     * source with that key. Unmatched ads stay before the source that now follows them; ads with
     * neither, and spacer rows, are left out.
     */
    fun <K> retainAnchors(previous: List<Row>, oldKey: (Int) -> K, newKey: (Int) -> K) {
        val renderedSlots = rows.mapNotNull { it.slot.takeIf { slot -> slot >= 0 } }.toSet()
        if (renderedSlots.isEmpty()) return

        val anchorsBySong = HashMap<K, MutableList<Int>>()
        previous.forEachIndexed { index, row ->
            if (row.slot in renderedSlots) {
                // Anchor each slot to the source row that follows it in the previous layout.
                val previousSource = previous.getOrNull(index + 1)?.source ?: -1
                // Slots followed by another ad, or by nothing, get no anchor.
                if (previousSource >= 0) {
                    anchorsBySong.getOrPut(oldKey(previousSource)) { mutableListOf() } += row.slot
                }
            }
        }
        if (anchorsBySong.isEmpty()) return

        val slotAnchors = HashMap<Int, Int>()
        // If several current sources share a key, the last one wins.
        rows.forEach { row ->
            if (row.source >= 0) anchorsBySong[newKey(row.source)]?.forEach { slot -> slotAnchors[slot] = row.source }
        }

        val slotsBySource = HashMap<Int, MutableList<Row>>()
        rows.forEachIndexed { index, row ->
            if (row.slot >= 0) {
                val source = slotAnchors[row.slot] ?: rows.getOrNull(index + 1)?.source ?: -1
                if (source >= 0) slotsBySource.getOrPut(source) { mutableListOf() } += row
            }
        }

        val adjusted = ArrayList<Row>(rows.size)
        rows.forEach { row ->
            if (row.source >= 0) {
                // Slots anchored to the same source go before it in slot order.
                slotsBySource[row.source]?.sortedBy(Row::slot)?.let(adjusted::addAll)
                // Keep the reverse index in step with the reordered rows.
                reverse[row.source] = adjusted.size
                adjusted += row
            }
        }
        rows = adjusted
        indexSpans()
    }

    /**
     * Drops every row through the last row of the first count sources, ads among them included,
     * then renumbers the remaining sources and rebuilds reverse. With count 2 and rows [0, ad, 1,
     * ad, 2], the result is [ad, 2], and source 2 becomes 0.
     */
    fun removeSourcePrefix(count: Int) {
        if (count <= 0) return
        val removeThrough = rows.indexOfLast { it.source in 0 until count }
        rows = rows.drop(removeThrough + 1).map { if (it.source >= 0) it.copy(source = it.source - count) else it }
        reverse = IntArray((reverse.size - count).coerceAtLeast(0))
        rows.forEachIndexed { row, item -> if (item.source >= 0) reverse[item.source] = row }
        indexSpans()
    }

    /**
     * Ad rows, spacer rows and out-of-range positions give -1.
     */
    fun source(position: Int): Int = rows.getOrNull(position)?.source ?: -1
    fun position(source: Int): Int = reverse.getOrElse(source) { -1 }
}
