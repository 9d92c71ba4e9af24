package app.obvoto.shared.screens

/**
 * Immutable state for the split-pane preferences screen.
 *
 * @property side the selected side.
 * @property stacked `false` for side-by-side, `true` for stacked layout.
 * @property columns requested column count.
 * @property visible set of keys currently shown.
 * @property maximumColumns upper bound on the column count.
 */
data class SplitPanePreferencesState(
    val side: String,
    val stacked: Boolean,
    val columns: Int,
    val visible: Set<String>,
    val maximumColumns: Int = 8,
)
