/*
 * Lays out an album summary on three single-line rows: the title, the path, and a row holding the
 * detail text followed by optional photo and video counts. The caller supplies both text styles
 * and an icon slot, which gets true for the photo icon or false for the video icon, plus the
 * modifier that sizes it.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun AlbumListSummary(
    title: String,
    path: String,
    detail: String,
    photos: Int,
    videos: Int,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier = Modifier,
    icon: @Composable (Boolean, Modifier) -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Center) {
        BasicText(title, modifier = Modifier.fillMaxWidth(), style = titleStyle, overflow = TextOverflow.Ellipsis, maxLines = 1)
        BasicText(path, modifier = Modifier.fillMaxWidth(), style = detailStyle, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the detail text take all width left over after the counts, so it is
            // the part that ellipsizes and the counts stay pinned at the end.
            BasicText(detail, modifier = Modifier.weight(1f), style = detailStyle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // A count of zero or less hides both its icon and its number.
            if (photos > 0) {
                icon(true, Modifier.size(15.dp))
                // Screen readers hear a label such as "Photos: 12" instead of the bare number.
                BasicText("$photos", style = detailStyle, maxLines = 1, modifier = Modifier.padding(start = 3.dp).semantics { contentDescription = "Photos: $photos" })
            }
            if (videos > 0) {
                // The 8 dp start padding spaces the video icon away from whatever comes before it.
                icon(false, Modifier.padding(start = 8.dp).size(15.dp))
                BasicText("$videos", style = detailStyle, maxLines = 1, modifier = Modifier.padding(start = 3.dp).semantics { contentDescription = "Videos: $videos" })
            }
        }
    }
}
