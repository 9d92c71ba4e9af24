package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text summary for an album (title + item count + optional photo/video counts).
 *
 * @param title album name
 * @param total total count label
 * @param photos photo count, shown with its icon when greater than zero
 * @param videos video count, shown with its icon when greater than zero
 * @param titleStyle primary label typography
 * @param countStyle metadata typography
 * @param modifier outer modifier
 * @param titleLines max title lines before ellipsis
 * @param icon draws the photo (true) or video (false) icon with the given modifier
 */
@Composable
fun AlbumSummaryContent(
    title: String,
    total: String,
    photos: Int,
    videos: Int,
    titleStyle: TextStyle,
    countStyle: TextStyle,
    modifier: Modifier = Modifier,
    titleLines: Int = 2,
    icon: @Composable (isPhoto: Boolean, modifier: Modifier) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title wraps to titleLines lines, 2 by default, and then ellipsizes.
        BasicText(
            text = title,
            style = titleStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = titleLines,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the total the width left after the icons and counts, which keep their
            // natural size; it shrinks from 11sp to 8sp in 1sp steps before ellipsizing.
            BasicText(
                text = total,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 4.dp)
                    .semantics {
                        // Screen readers hear a labeled value instead of a bare count.
                        contentDescription = "Items: $total"
                    },
                style = countStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(8.sp, 11.sp, 1.sp),
            )
            // A zero or negative count hides both its icon and its number.
            if (photos > 0) {
                icon(true, Modifier.size(12.dp))
                BasicText(
                    text = photos.toString(),
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .semantics {
                            contentDescription = "Photos: $photos"
                        },
                    style = countStyle,
                    maxLines = 1,
                )
            }
            if (videos > 0) {
                // The start padding keeps 4dp between the video icon and whatever text precedes
                // it; the photo icon needs none because the total already ends with 4dp.
                icon(false, Modifier.padding(start = 4.dp).size(12.dp))
                BasicText(
                    text = videos.toString(),
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .semantics {
                            contentDescription = "Videos: $videos"
                        },
                    style = countStyle,
                    maxLines = 1,
                )
            }
        }
    }
}
