package app.obvoto.shared.screens

/** An end of a text's visible time range. */
enum class TextTimingBoundary(
    val title: String,
    val marker: String,
    val editDescription: String,
    val captureDescription: String,
) {
    START("Start", "In", "Edit start time", "Set start to the current position"),
    END("End", "Out", "Edit end time", "Set end to the current position"),
}
