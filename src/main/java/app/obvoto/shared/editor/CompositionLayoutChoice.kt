/*
 * Lists composition choices, each with a label, and maps the layout choices onto AdjustablePipGrid
 * changes through applyTo.
 */
package app.obvoto.shared.editor

enum class CompositionLayoutChoice(val label: String) {
    LargeCenter("One large center spot"),
    StackedCenters("Three stacked center spots"),
    TallCenters("Two tall center spots"),
    RestoreLeft("Restore left"),
    RestoreRight("Restore right"),
    AddMedia("Add media"),
    Audio("Composition audio");

    /** Applies this choice's layout change to [grid]; returns false for choices it doesn't handle. */
    fun applyTo(grid: AdjustablePipGrid): Boolean = when (this) {
        LargeCenter -> grid.setCenterRows(1, true)
        // Unlike the other two row choices, this one passes no second argument to setCenterRows.
        StackedCenters -> grid.setCenterRows(3)
        TallCenters -> grid.setCenterRows(2, true)
        // Restore choices only flip a visibility flag and always report true.
        RestoreLeft -> true.also { grid.leftVisible = true }
        RestoreRight -> true.also { grid.rightVisible = true }
        // These choices leave the grid untouched.
        AddMedia, Audio -> false
    }
}
