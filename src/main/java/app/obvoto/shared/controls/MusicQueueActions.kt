/*
 * Shows two queue actions, albums and favorites, in a row 48dp tall, and their look depends on
 * expanded. When expanded is true they are outlined buttons with text labels. When it is false
 * they are square icon buttons that draw icons passed in by the caller. Both layouts send clicks
 * to the same two callbacks and set the same content descriptions. The caller holds the expanded
 * flag and the handlers, and nothing is remembered here.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * albumsIcon and favoritesIcon are only called in the collapsed branch, so they are not composed
 * while expanded is true.
 */
@Composable
fun MusicQueueActions(
    expanded: Boolean,
    onAlbums: () -> Unit,
    onFavorites: () -> Unit,
    albumsIcon: @Composable () -> Unit,
    favoritesIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (expanded) {
            // The height is set before the vertical padding, so the 4dp on each side comes out of
            // the 48dp. The outlined button is drawn 40dp tall inside a 48dp slot.
            OutlinedButton(
                onClick = onAlbums,
                modifier = Modifier
                    .height(48.dp)
                    .padding(vertical = 4.dp)
                    .semantics {
                        // The Text label is shown on screen, but this description is what the
                        // button node reports to accessibility services.
                        contentDescription = "Browse music albums"
                    },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
                content = {
                    Text(
                        "Albums",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                },
            )
            // This matches the Albums button except for its callback, label and description.
            OutlinedButton(
                onClick = onFavorites,
                modifier = Modifier
                    .height(48.dp)
                    .padding(vertical = 4.dp)
                    .semantics {
                        contentDescription = "Load favorite music playlist"
                    },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
                content = {
                    Text(
                        "Favorites",
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                },
            )
        } else {
            // size fixes both width and height at 48dp, so each icon button is a 48 by 48 square.
            IconButton(
                onClick = onAlbums,
                modifier = Modifier
                    .size(48.dp)
                    .semantics {
                        contentDescription = "Browse music albums"
                    },
            ) {
                albumsIcon()
            }
            IconButton(
                onClick = onFavorites,
                modifier = Modifier
                    .size(48.dp)
                    .semantics {
                        contentDescription = "Load favorite music playlist"
                    },
            ) {
                favoritesIcon()
            }
        }
    }
}
