package app.iso.gk.ui.offcanvas

import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.iso.gk.R
import app.obvoto.shared.screens.MusicOrganizeAction
import app.obvoto.shared.screens.MusicOrganizeContent
import com.google.android.material.color.MaterialColors

/**
 * The organize section of the music actions sheet (rename, details, delete) with the look of this
 * menu's View-based theme; each row reports its label to [Content]'s onAction.
 */
object SharedMusicOrganize {
    @Composable
    fun Content(
        ui: GroupedMenuUi,
        itemAvailable: Boolean,
        recycled: Boolean,
        onAction: (String) -> Unit,
    ) {
        val actionView = remember(ui.context) { TextView(ui.context).apply { textSize = 16f } }
        val subtitleView = remember(ui.context) { TextView(ui.context).apply { textSize = 12f } }
        val density = LocalDensity.current
        val secondary = Color(MaterialColors.getColor(ui.column, android.R.attr.textColorSecondary))
        MusicOrganizeContent(
            actions = MusicOrganizeAction.entries,
            enabled = itemAvailable,
            recycled = recycled,
            onAction = { onAction(it.label) },
            titleStyle = actionView.contentStyle(density),
            detailStyle = subtitleView.contentStyle(density).copy(color = secondary),
            sectionStyle = subtitleView.contentStyle(density).copy(color = secondary),
            chevronColor = secondary,
            dividerColor = secondary.copy(alpha = 0.12f),
            deleteColor = Color(MaterialColors.getColor(ui.column, R.attr.colorError)),
        )
    }

    private fun TextView.contentStyle(density: Density): TextStyle = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )
}
