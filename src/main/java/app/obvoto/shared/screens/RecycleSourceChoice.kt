package app.obvoto.shared.screens

/** A recycle source option with an optional id and a display title. */
data class RecycleSourceChoice(val id: String?, val title: String)
