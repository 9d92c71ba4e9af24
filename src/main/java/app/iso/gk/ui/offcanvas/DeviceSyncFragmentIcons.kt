/*
 * Supplies composable pieces for the device sync screen. The tab strip and sync glyph are classic
 * Android views bridged through AndroidView and built once in their factories. The category icon
 * is chosen by a string key and re-resolved with the caller's tint on every composition.
 */
package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import app.iso.gk.R
import app.iso.gk.ui.custom.SectionTabs

import com.google.android.material.color.MaterialColors

/**
 * Emits no UI, so it can fill a content slot where nothing should be drawn.
 */
internal val syncFolderEmptyContent: @Composable () -> Unit = {}

/**
 * Labels, selection and callback reach SectionTabs only in factory, which runs when the view is
 * created. No update block is given.
 */
internal val syncContentTabs: @Composable (List<String>, String, (String) -> Unit) -> Unit = { labels, selected, onSelect ->
    AndroidView(
        factory = { context -> SectionTabs.create(context, labels, selected, onSelect) },
        modifier = Modifier.fillMaxWidth()
    )
}

internal val syncIconImage: @Composable () -> Unit = {
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                setImageResource(android.R.drawable.ic_popup_sync)
                // The tint comes from the theme's textColorSecondary attribute, resolved through
                // this view when it is created.
                imageTintList = ColorStateList.valueOf(
                    MaterialColors.getColor(this, android.R.attr.textColorSecondary)
                )
                // Hides the image from accessibility services, in line with the null descriptions
                // of the Compose icons.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        },
        modifier = Modifier.size(24.dp)
    )
}

internal val syncCategoryIcon: @Composable (String, Color) -> Unit = { key, tint ->
    Icon(
        painter = painterResource(
            when (key) {
                "favorites" -> R.drawable.ic_favorites
                "albums" -> R.drawable.ic_albums
                "profiles" -> R.drawable.ic_profile
                "pinned" -> R.drawable.ic_pin
                "recorder" -> R.drawable.ic_microphone
                "files" -> R.drawable.ic_system_file_picker
                "music" -> R.drawable.ic_music_solid
                "notes" -> R.drawable.ic_notes
                "todos" -> R.drawable.ic_check
                "quickshare" -> R.drawable.ic_share
                else -> error("Unknown sync content category: $key")
            }
        ),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = tint
    )
}
