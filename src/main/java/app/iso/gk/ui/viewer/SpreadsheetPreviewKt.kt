/*
 * Adapts the current Android Material theme to the shared Compose workbook preview. It builds a
 * few unattached views, reads the text styles and colours the theme resolves for them, and passes
 * these values to `WorkbookPreviewContent`.
 */
@file:JvmName("SpreadsheetPreviewKt")

package app.iso.gk.ui.viewer

import android.content.Context
import android.widget.TextView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

import app.iso.gk.R
import app.obvoto.shared.screens.WorkbookPreviewContent
import app.obvoto.shared.screens.WorkbookPreviewSheet

import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

@Composable
fun AndroidWorkbookPreview(sheets: List<WorkbookPreviewSheet>) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The views are kept for as long as the context stays the same and are only read from. Their
    // order is fixed: cell, detail, outlined tab, then button.
    val views = remember(context) {
        listOf(
            TextView(context).apply { textSize = 14f },
            TextView(context),
            MaterialButton(context, null, R.attr.materialButtonOutlinedStyle),
            MaterialButton(context),
        )
    }
    WorkbookPreviewContent(
        sheets = sheets,
        cellStyle = views[0].textStyle(density),
        detailStyle = views[1].textStyle(density),
        tabStyle = views[2].textStyle(density),
        buttonStyle = views[3].textStyle(density),
        primary = context.themeColor(R.attr.colorPrimary),
        outline = context.themeColor(R.attr.colorOutline),
        buttonBackground = Color(views[3].backgroundTintList?.defaultColor ?: Color.Gray.toArgb()),
        buttonForeground = Color(views[3].currentTextColor),
        cellPadding = with(density) { 12.toDp() },
    )
}

/**
 * `textSize` is in pixels, so it is converted to sp through the given density.
 */
private fun TextView.textStyle(density: Density): TextStyle = TextStyle(
    color = Color(currentTextColor),
    fontSize = with(density) { textSize.toSp() },
    fontFamily = FontFamily(typeface),
)

/**
 * If the theme does not resolve the attribute, gray is used instead.
 */
private fun Context.themeColor(attr: Int): Color =
    Color(MaterialColors.getColor(this, attr, Color.Gray.toArgb()))
