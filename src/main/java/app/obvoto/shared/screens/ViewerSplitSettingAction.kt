package app.obvoto.shared.screens

/** A row of the split view's settings list. */
enum class ViewerSplitSettingAction { PanePreferences, ToggleLayout, SwapMedia, StarredSplits, CloseSplit }
