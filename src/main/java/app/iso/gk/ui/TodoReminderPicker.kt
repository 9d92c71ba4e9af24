/*
 * Shows a date picker and, once a date is chosen, a time picker seeded from the same calendar,
 * then passes the combined moment to the callback in epoch millis.
 */
package app.iso.gk.ui

/** Date → time picker defaulting to ~1 hour from now; on confirm calls [requestReminder] with the chosen
 *  time in epoch millis. */
fun pickReminderTime(host: NoteEditorActivity, requestReminder: (atMs: Long) -> Unit) {
    // Adding the hour can roll the date forward, e.g. 23:30 becomes 00:30 the next day, so both
    // pickers open on that day.
    val cal = java.util.Calendar.getInstance().apply { add(java.util.Calendar.HOUR_OF_DAY, 1) }
    android.app.DatePickerDialog(
        host,
        { _, y, m, d ->
            cal.set(y, m, d)
            android.app.TimePickerDialog(
                host,
                { _, h, min ->
                    cal.set(java.util.Calendar.HOUR_OF_DAY, h); cal.set(java.util.Calendar.MINUTE, min)
                    // Zeroing seconds and millis puts the result exactly on the picked minute.
                    cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
                    requestReminder(cal.timeInMillis)
                },
                cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(host),
            ).show()
        },
        cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH),
    ).show()
}
