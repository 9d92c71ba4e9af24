/*
 * Fixed-text content lambdas for a remote album browser, each showing one Text inside a RowScope,
 * so they fit Material3 button content slots.
 */
package app.iso.gk.sync

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryLabel: @Composable RowScope.() -> Unit = { Text("Retry") }
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
internal val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }
internal val downloadLabel: @Composable RowScope.() -> Unit = { Text("Download") }
/**
 * Unlike backLabel, this label's text starts with a single angle quotation mark.
 */
internal val backArrowLabel: @Composable RowScope.() -> Unit = { Text("‹ Back") }
internal val moreLabel: @Composable RowScope.() -> Unit = { Text("More") }
internal val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }
