/*
 * Lays out one transfer entry as a full-width row, with an optional 56 dp thumbnail slot followed
 * by text filling the remaining width.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun SyncTransferFileContent(
    device: String?,
    name: String,
    path: String,
    status: String,
    textStyle: TextStyle,
    showThumbnail: Boolean = true,
    thumbnail: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showThumbnail) {
            // The thumbnail lambda is called only when showThumbnail is true, and its content is
            // pinned top-start in a fixed 56 dp box.
            Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
                thumbnail()
            }
        }
        // listOfNotNull drops a null device, so device=null, name=a, path=b, status=c renders
        // three lines "a\nb\nc"; weight(1f) gives the text whatever width the thumbnail leaves.
        BasicText(
            text = listOfNotNull(device, name, path, status).joinToString("\n"),
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            style = textStyle,
        )
    }
}
