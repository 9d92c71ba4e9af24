/*
 * Builds a 48 dp tall header row for a music browser: an optional auto-sized title, then the
 * category selector filling the remaining width. Selection state, the callback and the icon
 * renderer pass straight through to MusicCategories; the header itself only decides whether the
 * title shows and whether the categories go compact.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicBrowserHeader(
    title: String,
    selected: String,
    onSelect: (String) -> Unit,
    compactDevice: Boolean,
    collapsed: Boolean,
    modifier: Modifier = Modifier,
    icon: @Composable (String, Modifier, Color?) -> Unit,
) {
    Row(
        modifier = modifier.height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title shows only when collapsed on a non-compact device; collapsed=true with
        // compactDevice=true hides it. Its font shrinks in 1 sp steps from 16 sp to 10 sp to fit
        // 140 dp before ellipsizing.
        if (collapsed && !compactDevice) {
            BasicText(
                text = title,
                modifier = Modifier.width(140.dp),
                style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp),
                overflow = TextOverflow.Ellipsis,
                autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 16.sp, stepSize = 1.sp),
                maxLines = 1,
            )
        }
        // Categories go compact if either flag is true, and weight(1f) gives them whatever width
        // the title leaves.
        MusicCategories(
            selected = selected,
            onSelect = onSelect,
            compact = compactDevice || collapsed,
            modifier = Modifier.weight(1f),
            icon = icon,
        )
    }
}
