/*
 * Bridges a View-based screen to the shared Compose organizer UI. The host pushes rule cards and
 * an allowance label through update, and RenderContent draws them inside a Material 3 theme built
 * from the Context's theme attributes. Text styles are copied from unattached widgets so the
 * Compose text matches the View widgets. User actions go to the constructor callbacks, except
 * schedule changes, which are saved here and followed by a counter bump that forces recomposition.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density

import app.iso.gk.R
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.utils.AutoOrganizeSchedule
import app.iso.gk.utils.FileAccessPrompt
import app.obvoto.shared.screens.OrganizerAccessPanel
import app.obvoto.shared.screens.OrganizerActions
import app.obvoto.shared.screens.OrganizerBody
import app.obvoto.shared.screens.OrganizerRuleCardState

import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch

class SharedOrganizerBody(private val c: Context, private val onAdd: () -> Unit, private val onPro: () -> Unit, private val onEnabled: (String, Boolean) -> Unit, private val onEdit: (String) -> Unit, private val onRemove: (String) -> Unit, private val onRun: (String) -> Unit, private val onNotifications: () -> Unit, private val onFolders: () -> Unit, private val onGrant: () -> Unit) {
    /**
     * These are Compose snapshot state, so writes from update or the schedule setter recompose a
     * running RenderContent; scheduleRevision carries no data and exists only to be read and
     * incremented.
     */
    private var rules by mutableStateOf<List<OrganizerRuleCardState>>(emptyList()); private var allowance by mutableStateOf(""); private var scheduleRevision by mutableIntStateOf(0)
    /**
     * mutableStateOf compares with structural equality by default, so assigning an equal list or
     * the same string triggers no recomposition.
     */
    fun update(next: List<OrganizerRuleCardState>, limit: String) { rules = next; allowance = limit }
    /**
     * Resolves a theme attribute against c; if the attribute is absent, the supplied default is
     * used.
     */
    fun color(attr: Int): Color = Color(MaterialColors.getColor(c, attr, 0))
    /**
     * Converts the view's pixel text size to sp through the density, e.g. 28px at density 2 and
     * font scale 1 gives 14sp; only color, size and typeface carry over.
     */
    private fun textStyleOf(density: Density, view: TextView): TextStyle = TextStyle(color = Color(view.currentTextColor), fontSize = with(density) { view.textSize.toSp() }, fontFamily = FontFamily(view.typeface))
    @Composable fun RenderContent(modifier: Modifier = Modifier) {
        // Read so that a schedule change recomposes the content
        scheduleRevision
        val density = LocalDensity.current
        MaterialTheme(colorScheme = scheme) {
            OrganizerBody(rules, onEnabled, onEdit, onRemove, onRun, {
                // Read again on each recomposition of this slot, so the interval saved by the
                // setter below shows up once scheduleRevision changes.
                val minutes = AutoOrganizeSchedule.minutes(c); val allowed = ReleaseCapabilities.automaticOrganizerAllowed
                // The setter returns true when the change is applied. Setting 0 never asks for
                // access, while any other interval first needs FileAccessPrompt.requireAccess to
                // return true; on false nothing is saved and the revision stays unchanged.
                OrganizerActions(minutes, allowed, onAdd, onPro, remember(this) { { next: Int -> if (next == 0 || FileAccessPrompt.requireAccess(c, "enabling automatic checks")) { AutoOrganizeSchedule.setMinutes(c, next); scheduleRevision += 1; true } else false } }, { Icon(painterResource(R.drawable.ic_plus), null, tint = primary) }, { Icon(painterResource(R.drawable.ic_auto_organize), null, tint = primary) }, textStyle = textStyleOf(density, button).copy(color = primary))
            }, {
                OrganizerAccessPanel(allowance, "Free: manual runs with 1 source/destination pairing. Pro: automatic checks, schedules, and unlimited pairings. Android may delay background checks to save battery.", onNotifications, onFolders, { Icon(painterResource(R.drawable.ic_info), null, tint = primary) }, { Icon(painterResource(R.drawable.ic_files_classic_folder), null, tint = primary) }, onGrant = onGrant, grantIcon = { Icon(painterResource(R.drawable.ic_system_file_picker), null, tint = primary) }, textStyle = textStyleOf(density, reference), buttonStyle = textStyleOf(density, button))
            }, modifier.fillMaxSize(), textStyleOf(density, reference), textStyleOf(density, toggle), {})
        }
    }
    /**
     * These are declared after RenderContent but initialized during construction, so they exist
     * before any composition reads them.
     */
    val primary = color(R.attr.colorPrimary)
    val scheme = lightColorScheme(primary, color(R.attr.colorOnPrimary), surfaceVariant = color(R.attr.colorSurfaceVariant), onSurfaceVariant = color(R.attr.colorOnSurfaceVariant), outline = color(R.attr.colorOutline), surfaceContainer = color(R.attr.colorSurfaceContainer))
    /**
     * These widgets are never attached to a layout; they only supply the theme's default text
     * appearance to textStyleOf.
     */
    val reference = TextView(c); val button = MaterialButton(c); val toggle = MaterialSwitch(c)
}
