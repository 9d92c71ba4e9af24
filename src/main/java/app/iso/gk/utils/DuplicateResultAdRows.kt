package app.iso.gk.utils

/** First ad after the fifth visible result and every ten later visible results. Fewer than ten results carry one ad below them. */
object DuplicateResultAdRows {
    data class Row(val batchIndex: Int = -1, val adSlot: Int = -1)

    fun build(
        batchCount: Int,
        hasResults: Boolean,
        enabled: Boolean,
        omitted: Set<Int> = emptySet(),
    ): List<Row> {
        require(batchCount >= 0)
        var nextSlot = 0
        val rows = buildList {
            fun addAd() {
                if (enabled && nextSlot !in omitted) add(Row(adSlot = nextSlot))
                // The slot advances even when no ad is added, so slot numbers stay tied to their
                // positions.
                nextSlot++
            }
            repeat(batchCount) { index ->
                add(Row(batchIndex = index))
                // With 25 batches, ads follow indices 4, 14 and 24.
                if (batchCount >= 10 && (index - 4) % 10 == 0) addAd()
            }
            // Shorter lists get one ad at the end, even with results but no batches.
            if (batchCount < 10 && (batchCount > 0 || hasResults)) addAd()
        }
        return rows
    }
}
