/*
 * Hosts the document viewer's Compose header. bind writes a title and a metadata line into
 * snapshot state, and Content reads that state, so the header recomposes for each new item. Text
 * size and typeface come from two off-screen TextViews, and the bar height follows the theme's
 * actionBarSize with a 56dp floor. Back calls the activity's onBackPressed, and a More actions
 * button appears only when onActions is given.
 */
package app.iso.gk.ui.viewer

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.getSize
import app.obvoto.shared.controls.FileViewerHeader
import app.obvoto.shared.controls.ViewerIconButton

class DocumentMediaHeader internal constructor(private val activity: Activity) {

    private val title: MutableState<String> = mutableStateOf("File")
    private val metadata: MutableState<String> = mutableStateOf("")

    // Off-screen views whose text size and typeface the Compose header mirrors.
    private val titleReference =
        TextView(activity).apply {
            textSize = 14f
            // Passing the view's current typeface with BOLD derives a bold variant of it.
            setTypeface(typeface, Typeface.BOLD)
        }
    private val metadataReference =
        TextView(activity).apply { textSize = 12f }
    /**
     * Resolved once, in pixels. It is 0 when the theme lacks the attribute, which Content then
     * lifts to the 56dp minimum.
     */
    private val actionBarSize =
        TypedValue().let {
            if (activity.theme.resolveAttribute(R.attr.actionBarSize, it, true)) {
                TypedValue.complexToDimensionPixelSize(it.data, activity.resources.displayMetrics)
            } else {
                0
            }
        }

    /** [onActions], when given, puts a "More actions" button at the header's end. */
    @Composable
    fun Content(onActions: (() -> Unit)? = null) {
        // Density converts the reference TextViews' pixel text sizes back to sp and actionBarSize
        // to dp. For example, at density 2 and font scale 1, a 14sp title measures 28px and
        // converts back to 14.sp.
        val density = LocalDensity.current
        // Reading both state values here subscribes Content, so a later bind recomposes the
        // header.
        val title = title.value
        val metadata = metadata.value
        FileViewerHeader(
            name = title,
            metadata = metadata,
            titleStyle = TextStyle(
                color = Color.White,
                fontSize = with(density) { titleReference.textSize.toSp() },
                fontFamily = FontFamily(titleReference.typeface),
            ),
            metadataStyle = TextStyle(
                color = colorResource(R.color.media_text_secondary),
                fontSize = with(density) { metadataReference.textSize.toSp() },
                fontFamily = FontFamily(metadataReference.typeface),
            ),
            modifier = Modifier
                .height(maxOf(56.dp, with(density) { actionBarSize.toDp() }))
                .background(colorResource(R.color.bg_media_toolbar))
                .padding(horizontal = 16.dp),
            back = {
                ViewerIconButton(
                    painter = painterResource(R.drawable.ic_go_back),
                    contentDescription = "Back",
                    onClick = remember(activity) { activity::onBackPressed },
                    iconSize = 24.dp,
                    hoverColor = colorResource(R.color.media_hover),
                    rippleColor = colorResource(R.color.media_ripple),
                )
            },
            actions = {
                if (onActions != null) ViewerIconButton(
                    painter = painterResource(R.drawable.ic_more_vert),
                    contentDescription = "More actions",
                    onClick = onActions,
                    iconSize = 24.dp,
                    hoverColor = colorResource(R.color.media_hover),
                    rippleColor = colorResource(R.color.media_ripple),
                )
            },
        )
    }

    /**
     * The title prefers nameRaw, then name, then fallback. A null item gives the fallback title
     * and empty metadata.
     */
    fun bind(item: MediaItemObj?, fallback: String = "File") {
        title.value = item?.nameRaw ?: item?.name ?: fallback
        metadata.value = item?.let {
            // Joins the folder path (or folder name) and the formatted size with three spaces,
            // dropping whichever is null. A size of 0 or less is left out, so an item with only a
            // folder shows just the folder.
            listOfNotNull(it.folderPath ?: it.folderName, it.size.takeIf { size -> size > 0 }?.getSize(activity))
                .joinToString("   ")
        }.orEmpty()
    }
}
