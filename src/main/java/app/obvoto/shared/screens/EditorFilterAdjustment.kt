package app.obvoto.shared.screens

/** The slider of the selected filter: a position in 0..steps and the formatted filter value. */
data class EditorFilterAdjustment(val value: Float, val steps: Int, val label: String)
