package app.iso.gk.ui.edit

/** Forwards a toggle of the time sheet's start or end value to the time-sheet change handler. */
internal class TimeSheetToggle(
    private val start: Boolean,
    private val activity: TextCompositionActivity
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // start selects which value changes; on is passed through unchanged.
        timeSheetChange(start, activity, on)
    }
}
