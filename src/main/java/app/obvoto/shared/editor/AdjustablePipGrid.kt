/*
 * Lays out media on a canvas made of an optional left region (group -1), an optional right region
 * (group -2) and up to three center rows keyed 0 to 2, which become up to two side-by-side columns
 * when tallCenters is set. cells turns the column and row weights into region rectangles, slots
 * divides each center region across its items using splits, and rectangles fits each item into its
 * slot with its scale and pan. When overlayMode is set, the grid is skipped and every item is
 * placed over the whole canvas. Methods that change item groups call normalizeSplits afterwards,
 * so each row's split list matches the number of items in that row.
 */
package app.obvoto.shared.editor

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

class AdjustablePipGrid {
    var leftVisible = true
    var rightVisible = true
    var portrait = false
    var overlayMode = false
    var tallCenters = false
    /**
     * Height multiplier for outputSize, clamped there to 0.5..3; setOrientation resets it to 1.
     */
    var canvasHeightScale = 1f
    /**
     * Weights for left, center and right. cells divides them by the sum of the visible ones only.
     */
    var columns: MutableList<Float> = mutableListOf(.30f, .40f, .30f)
    var leftHeight = 1f
    var rightHeight = 1f
    /**
     * Maps a center row key to its height weight; iteration order is the top-to-bottom (or
     * left-to-right) order of the rows.
     */
    val rows = linkedMapOf(0 to 1f, 1 to 1f, 2 to 1f)
    /**
     * Width weights for each row, one per item in that row.
     */
    val splits = mutableMapOf<Int, MutableList<Float>>()
    val items = mutableListOf<GridMedia>()

    fun setOrientation(value: Boolean) {
        if (value == portrait) return
        portrait = value
        canvasHeightScale = 1f
    }

    /**
     * id is not used. Only the group is checked against the current regions, and the 100x100 size
     * matters only for getting the keys.
     */
    fun canPlace(id: Long, group: Int): Boolean = group in cells(100, 100).keys

    fun move(id: Long, group: Int): Boolean {
        val source = items.find { it.id == id } ?: return false
        if (!canPlace(id, group)) return false
        // Kept before the overwrite so that the displaced item takes over the mover's old group.
        val sourceGroup = source.group
        // Swap with whatever media currently occupies the target group.
        items.find { it.id != id && it.group == group }?.group = sourceGroup
        source.group = group
        normalizeSplits()
        return true
    }

    /**
     * Regions are checked in cells order (-1, -2, then rows), so an empty side is offered before
     * an empty row.
     */
    fun freeGroup(): Int? = cells(100, 100).keys.firstOrNull { group -> items.none { it.group == group } }

    fun arrangeInitial() {
        if (overlayMode) return
        val targets = listOfNotNull(if (leftVisible) -1 else null, if (rightVisible) -2 else null) + rows.keys
        // Only the first targets.size items are placed; any later items keep their current group.
        val placed = items.take(targets.size)
        val free = targets.toMutableList()
        val assigned = mutableSetOf<Long>()
        // With mixed orientations, tall media go to the sides and the rest to the center rows.
        if (placed.any { it.height > it.width } && placed.any { it.width >= it.height }) {
            placed.forEach { item ->
                val target = free.firstOrNull { if (item.height > item.width) it < 0 else it >= 0 }
                if (target != null) {
                    item.group = target
                    assigned += item.id
                    free.remove(target)
                }
            }
        }
        // Cannot run out of targets, because each earlier assignment removed exactly one target
        // and placed.size is at most targets.size.
        placed.filter { it.id !in assigned }.forEach { it.group = free.removeAt(0) }
        normalizeSplits()
    }

    fun normalizeSplits() {
        rows.keys.forEach { row ->
            val count = items.count { it.group == row }
            // Any change in a row's item count resets all its weights to equal: adding a third
            // item to a row weighted [2, 1] gives [1, 1, 1].
            if (splits[row]?.size != count) splits[row] = MutableList(count) { 1f }
        }
    }

    fun removeRow(row: Int) {
        rows.remove(row)
        items.removeAll { it.group == row }
        splits.remove(row)
    }

    fun removeRegion(group: Int) {
        when (group) {
            -1 -> leftVisible = false
            -2 -> rightVisible = false
            else -> return removeRow(group)
        }
        items.removeAll { it.group == group }
    }

    fun setCenterRows(count: Int, tall: Boolean = false): Boolean {
        // Tall centers allow 1 or 2 rows; otherwise 1 to 3 are allowed.
        if (count !in 1..(if (tall) 2 else 3)) return false
        val keep = items.filter { it.group >= 0 }
        // Fails without changing anything when more center items exist than the requested rows.
        if (keep.size > count) return false
        tallCenters = tall
        rows.clear(); splits.clear()
        repeat(count) { rows[it] = 1f }
        // Renumbers the kept items to rows 0, 1, 2 in list order, one item per row.
        keep.forEachIndexed { index, item -> item.group = index }
        normalizeSplits()
        return true
    }

    fun addCenterRow(): Boolean {
        if (rows.size >= if (tallCenters) 2 else 3) return false
        return restoreRow()
    }

    fun restoreRow(): Boolean {
        // Restores the lowest missing key with weight 1, then re-sorts because the linked map
        // appends new keys at the end.
        val row = (0..2).firstOrNull { it !in rows } ?: return false
        rows[row] = 1f
        val ordered = rows.entries.sortedBy { it.key }.map { it.key to it.value }
        rows.clear(); rows.putAll(ordered)
        return true
    }

    fun cells(width: Int, height: Int): Map<Int, PipRect> {
        // Rounds down to an even number, for example 7 becomes 6.
        fun even(value: Int) = value / 2 * 2
        val weights = listOf(
            if (leftVisible) columns[0] else 0f,
            if (rows.isNotEmpty()) columns[1] else 0f,
            if (rightVisible) columns[2] else 0f,
        )
        // The floor avoids dividing by zero when every column is hidden.
        val totalColumns = weights.sum().coerceAtLeast(.01f)
        val leftW = even((weights[0] * width / totalColumns).toInt())
        // With the right side hidden, the center takes all remaining width, so rounding leaves no
        // gap. Width 1000 with weights .3/.4/.3 gives 300, 400 and a right side of 300.
        val centerW = if (weights[2] == 0f) width - leftW else even((width * weights[1] / totalColumns).toInt())
        val regions = mutableMapOf<Int, PipRect>()
        // Each side keeps its own height fraction.
        if (leftVisible) regions[-1] = PipRect(0, 0, leftW, (height * leftHeight).roundToInt())
        if (rightVisible) regions[-2] = PipRect(leftW + centerW, 0, width - leftW - centerW, (height * rightHeight).roundToInt())
        val totalRows = rows.values.sum().coerceAtLeast(.01f)
        if (tallCenters) {
            // Center rows become full-height columns placed side by side.
            var left = leftW
            rows.entries.forEachIndexed { index, entry ->
                val w = if (index == rows.size - 1) leftW + centerW - left else even((centerW * entry.value / totalRows).toInt())
                regions[entry.key] = PipRect(left, 0, w, height); left += w
            }
            return regions
        }
        var top = 0; rows.entries.forEachIndexed { index, entry ->
            val h = if (index == rows.size - 1) height - top else even((height * entry.value / totalRows).toInt())
            regions[entry.key] = PipRect(leftW, top, centerW, h); top += h
        }
        return regions
    }

    fun slots(width: Int, height: Int): Map<Long, PipRect> {
        if (overlayMode) return overlayRectangles(width, height)
        // Ensures fractions[index] below exists for every item in a row.
        normalizeSplits()
        fun even(value: Int) = value / 2 * 2
        val output = mutableMapOf<Long, PipRect>()
        cells(width, height).forEach { (group, cell) ->
            val slotItems = items.filter { it.group == group }
            // Side regions use one full-width slot.
            val fractions = if (group < 0) listOf(1f) else splits[group].orEmpty()
            val total = fractions.sum().coerceAtLeast(.01f)
            var left = cell.x
            slotItems.forEachIndexed { index, item ->
                val w = if (index == slotItems.lastIndex) cell.x + cell.width - left else even((cell.width * fractions[index] / total).toInt())
                output[item.id] = PipRect(left, cell.y, w, cell.height); left += w
            }
        }
        return output
    }

    fun rectangles(width: Int, height: Int): Map<Long, PipRect> {
        if (overlayMode) return overlayRectangles(width, height)
        val slots = slots(width, height)
        // Items whose group has no current region get no rectangle.
        return items.mapNotNull { item ->
            val slot = slots[item.id] ?: return@mapNotNull null
            // Fit the media to its slot, then apply the user scale and pan around the slot center.
            val fit = minOf(slot.width / item.displayWidth.toFloat(), slot.height / item.displayHeight.toFloat())
            // Slot 400x1080 with 1920x1080 media: fit is 0.2083, giving 400x226 at y offset
            // (1080-226)/2 = 427.
            val scale = fit * item.fraction.coerceIn(.25f, 8f)
            // Halving, rounding and doubling gives an even size of at least 2.
            val renderedWidth = (item.displayWidth * scale / 2).roundToInt().coerceAtLeast(1) * 2
            val renderedHeight = (item.displayHeight * scale / 2).roundToInt().coerceAtLeast(1) * 2
            item.id to PipRect(
                x = slot.x + (slot.width - renderedWidth) / 2 + (item.panX * slot.width).roundToInt(),
                y = slot.y + (slot.height - renderedHeight) / 2 + (item.panY * slot.height).roundToInt(),
                width = renderedWidth,
                height = renderedHeight,
            )
        }.toMap()
    }

    private fun overlayRectangles(width: Int, height: Int): Map<Long, PipRect> = items.associate { item ->
        // Fit the asset to the canvas, then apply the user multiplier and offsets; frames are
        // not clamped to the canvas.
        val scale = min(width / item.displayWidth.toFloat(), height / item.displayHeight.toFloat()) *
            item.fraction.coerceIn(.1f, 8f)
        val renderedWidth = (item.displayWidth * scale / 2).roundToInt().coerceAtLeast(1) * 2
        val renderedHeight = (item.displayHeight * scale / 2).roundToInt().coerceAtLeast(1) * 2
        item.id to PipRect(
            (width - renderedWidth) / 2 + (item.panX * width).roundToInt(),
            (height - renderedHeight) / 2 + (item.panY * height).roundToInt(),
            renderedWidth,
            renderedHeight,
        )
    }

    /**
     * Edges are half-open; a side shortened by leftHeight or rightHeight misses hits below its
     * height.
     */
    fun hit(x: Float, y: Float, width: Int, height: Int): Int? = cells(width, height).entries.firstOrNull {
        x >= it.value.x && x < it.value.x + it.value.width &&
            y >= it.value.y && y < it.value.y + it.value.height
    }?.key

    fun outputSize(): Pair<Int, Int> {
        // The canvas grows in whole 16:9 (or 9:16) units so the tallest media fits its height;
        // the height is then scaled by the user multiplier.
        val maxContentEdge = items.map { maxOf(it.height, it.width * 9 / 16) }.maxOrNull() ?: 1080
        // Landscape at 1080 gives unit 60, which is 1920x1080. Portrait gives ceil(1080/32) = 34,
        // which is 612x1088. The 240 floor gives at least 448x252 in landscape.
        val unit = ceil(maxContentEdge.coerceAtLeast(240) / ((if (portrait) 16 else 9) * 2.0)).toInt()
        val width = if (portrait) unit * 18 else unit * 32
        val baseHeight = if (portrait) unit * 32 else unit * 18
        // The scaled height is rounded to an even value of at least 2.
        val height = (baseHeight * canvasHeightScale.coerceIn(.5f, 3f) / 2).roundToInt()
            .coerceAtLeast(1) * 2
        return width to height
    }
}
