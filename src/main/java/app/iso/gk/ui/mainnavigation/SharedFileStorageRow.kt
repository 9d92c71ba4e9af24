/*
 * Keeps the state for a FileStorageRow and renders it from Content(). text, choices and
 * selectedPath are Compose state set by the caller, so any change recomposes the row. The text
 * style comes from a 12sp TextView and the theme's primary color. The caller's picker View is
 * embedded through AndroidView, and select receives the String reported by onSelect.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import app.iso.gk.R
import app.obvoto.shared.controls.FileStorageChoice
import app.obvoto.shared.controls.FileStorageRow
import com.google.android.material.color.MaterialColors

internal class SharedFileStorageRow(
    c: Context,
    button: View,
    private val select: (String) -> Unit
) {
    /**
     * Setting 12f here is in sp, but reading textSize returns pixels, for example 24px at density
     * 2 with font scale 1.
     */
    private val reference = TextView(c).apply { textSize = 12f }
    /**
     * Resolved once at construction, so a later theme change is not picked up.
     */
    private val primary = Color(
        MaterialColors.getColor(reference, R.attr.colorPrimary)
    )
    private val picker = button
    var text by mutableStateOf("FOLDERS")
    var choices by mutableStateOf<List<FileStorageChoice>>(emptyList())
    var selectedPath by mutableStateOf<String?>(null)

    @Composable
    fun Content() {
        val text = text
        val density = LocalDensity.current
        // The pixel size is turned back into sp, so 24px at density 2 with font scale 1 becomes
        // 12sp again.
        val textSize = with(density) { reference.textSize.toSp() }
        val family = FontFamily(reference.typeface)
        FileStorageRow(
            text,
            style = TextStyle(color = primary, fontFamily = family, fontSize = textSize),
            choices = choices,
            selected = selectedPath,
            onSelect = select
        ) {
            // The factory returns the same picker instance each time instead of creating a new
            // view.
            AndroidView({ picker }, Modifier.fillMaxSize())
        }
    }
}
