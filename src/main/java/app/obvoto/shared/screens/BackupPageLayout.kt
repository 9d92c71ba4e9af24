/*
 * Stacks a backup screen's sections in one full-width column, each supplied by the caller as a
 * composable slot; the header defaults to a headline title, and operation and status default to
 * nothing.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.obvoto.R

@Composable
fun BackupPageLayout(
    manual: @Composable () -> Unit,
    automatic: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    automaticFirst: Boolean = false,
    header: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.root_backup),
            style = MaterialTheme.typography.headlineMedium
        )
    },
    operation: @Composable () -> Unit = {},
    status: @Composable () -> Unit = {}
) {
    Column(modifier = modifier.fillMaxWidth()) {
        header()
        operation()
        // Exactly one of these two checks draws automatic, so it appears once: before manual when
        // automaticFirst is true, and after it otherwise.
        if (automaticFirst) automatic()
        manual()
        if (!automaticFirst) automatic()
        status()
    }
}
