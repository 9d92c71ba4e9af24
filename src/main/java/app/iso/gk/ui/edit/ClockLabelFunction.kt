package app.iso.gk.ui.edit

/** Function that formats a time through [TextCompositionActivity.clockLabel]. */
internal class ClockLabelFunction(
    private val receiver: TextCompositionActivity
) : (Long) -> String {
    /**
     * Holds the activity for as long as this function is kept.
     */
    override fun invoke(timeMs: Long): String = receiver.clockLabel(timeMs)
}
