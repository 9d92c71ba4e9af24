package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.obvoto.shared.controls.TodoEditorHeader

class SharedTodoEditorHeader(
    c: Context,
    private val profile: String,
    private val onBack: () -> Unit,
    private val onRename: () -> Unit,
) {
    /**
     * Shows this placeholder until a caller assigns text; reading it in RenderContent makes later
     * assignments trigger recomposition.
     */
    private val title = mutableStateOf("Loading…")
    private val heading = TextView(c).apply {
        textSize = 21f
        // Passing the view's current typeface with BOLD keeps the theme's font family and makes it
        // bold.
        setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
    private val subtitle = TextView(c).apply { textSize = 12f }

    var text: String
        get() = title.value
        set(value) { title.value = value }

    @Composable
    fun RenderContent() {
        // The density comes from the composition, so the pixel-to-sp conversion matches the
        // current screen and font scale.
        val density = LocalDensity.current
        TodoEditorHeader(
            title = title.value,
            profile = profile,
            onBack = onBack,
            onRename = onRename,
            titleStyle = heading.textStyle(density),
            profileStyle = subtitle.textStyle(density),
            backIcon = {
                Icon(
                    painter = painterResource(R.drawable.ic_go_back),
                    contentDescription = null,
                    tint = Color(heading.currentTextColor),
                    modifier = Modifier.size(24.dp),
                )
            },
        )
    }

    // Acts like a click on the header: requests a rename.
    fun performClick() = onRename()

    /**
     * textSize is in pixels, so converting it back with the same density gives the original size;
     * a 21 sp heading stays 21 sp.
     */
    private fun TextView.textStyle(density: Density): TextStyle =
        TextStyle(
            color = Color(currentTextColor),
            fontFamily = FontFamily(typeface),
            fontSize = with(density) { textSize.toSp() },
        )
}
