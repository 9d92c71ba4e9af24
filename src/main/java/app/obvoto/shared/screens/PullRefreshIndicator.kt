package app.obvoto.shared.screens

/**
 * A pull-to-refresh spinner stays only while the refresh the user started is still loading; a
 * load that the user did not pull for never shows it.
 */
fun showPullRefreshIndicator(refreshing: Boolean, libraryLoading: Boolean): Boolean = refreshing && libraryLoading
