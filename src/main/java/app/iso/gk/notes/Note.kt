package app.iso.gk.notes

/** A row of the notes table: a note, a to-do list ("todo") or a task's shadow note ("todo-item"). */
data class Note(
    val id: String,
    val profile: String,
    val title: String,
    val body: String,
    val created: Long,
    val updated: Long,
    val kind: String = "note"
)

/** One line of the notebook list: the preview is the body's start, an attachment name or the task count. */
data class NoteSummary(val id: String, val title: String, val preview: String, val updated: Long)

data class TodoItem(val id: String, val text: String, val done: Boolean = false)

/** A reminder is one alarm per note; due is the wall-clock time in milliseconds. */
data class TodoReminder(val profile: String, val note: String, val due: Long)
