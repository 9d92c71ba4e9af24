package app.iso.gk.ui.offcanvas

import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.ui.SyncFileRow
import app.iso.gk.utils.HistoryRecycleUndo
import app.obvoto.shared.screens.SyncHistoryReceiptCard
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.SyncScrollingPage
import app.obvoto.shared.screens.SyncSetupPrompt
import com.google.android.material.color.MaterialColors
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.text.isBlank
import kotlin.text.startsWith

class DeviceSyncFragment : Fragment() {

    /**
     * Lazy, so the asset is read on first use, which needs the fragment to be attached because of
     * requireContext.
     */
    private val syncSetupPrompts: List<SyncSetupPrompt> by lazy { loadSyncSetupPrompts() }

    /**
     * One entry of the sync history list: a receipt card for the file at [index],
     * with an undo control when a recycle touched a local file.
     */
    @Composable
    private fun historyItem(
        content: HistoryContent,
        format: DateFormat,
        view: TextView,
        color: Color,
        density: Density,
        ui: GroupedMenuUi,
        owner: LifecycleOwner,
        index: Int,
    ) {
        val trace = content.files[index]
        SyncHistoryReceiptCard(
            "${File(trace.destinationPath).parent}\n${trace.status} · ${format.format(Date(trace.time))}",
            historyStyle(density, view),
            color,
            { historyReceipt(trace, true) },
            { historyReceipt(trace, false) },
        ) {
            // Only recycles that touched a local file get an undo control; a recycle between two
            // remote paths shows the card alone.
            if (trace.operation.startsWith("RECYCLE") && (trace.sourceLocal || trace.destinationLocal)) {
                // The undo entry is keyed by the local side of the recycle.
                val path = if (trace.sourceLocal) trace.sourcePath else trace.destinationPath
                val undoKey = HistoryRecycleUndo.key(ui.context, path, trace.hash)
                // A blank key means no undo entry exists for this file, so no control is shown.
                if (!undoKey.isBlank()) {
                    // Keying by the undo key makes Compose build a new view when the key changes,
                    // because the factory runs only once per view and binds only then.
                    key(undoKey) {
                        AndroidView(
                            factory = { context ->
                                val layout = LinearLayout(context)
                                HistoryRecycleUndo.bind(owner, layout, undoKey)
                                layout
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun historyReceipt(
        trace: SyncFileTrace,
        full: Boolean,
    ) {
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { SyncFileRow(this) },
            update = { it.bind(trace, full, true) },
        )
    }

    private fun loadSyncSetupPrompts(): List<SyncSetupPrompt> {
        val json = requireContext().assets.open("sync-agent-prompts.json")
            .bufferedReader()
            .use { it.readText() }
        // getString throws if any of the three keys is missing, so a partial asset fails the whole
        // load.
        val root = JSONObject(json)
        val prompts = listOf(
            SyncSetupPrompt("tailscale", "Connect Tailscale", root.getString("tailscale")),
            SyncSetupPrompt("adb", "Wireless debugging · optional", root.getString("adb")),
            SyncSetupPrompt("pairing", "Pair obvoTo & test", root.getString("pairing")),
        )
        val complete = prompts.joinToString("\n\n") { it.instructions }
        // The combined "all" prompt comes first, so three prompts give four entries, with
        // instructions joined by blank lines.
        return listOf(SyncSetupPrompt("all", "Complete setup", complete)) + prompts
    }

    private fun about(m: GroupedMenuUi) {
        val prompts = syncSetupPrompts
        val ctx = m.context
        val title = TextView(ctx).apply { textSize = 16f }
        val body = TextView(ctx).apply { textSize = 12f }
        // The secondary text color is resolved from the title view's theme.
        val color = Color(MaterialColors.getColor(title, android.R.attr.textColorSecondary))
        showSyncPage(pairControlHost { _, command ->
            aboutPage(m, title, body, color, prompts, command)
        }.apply { tag = "sync.about.page" })
    }

    @Composable
    private fun aboutPage(
        m: GroupedMenuUi,
        title: TextView,
        body: TextView,
        color: Color,
        prompts: List<SyncSetupPrompt>,
        style: TextStyle,
    ) {
        val density = LocalDensity.current
        m.SyncFullPage(SyncPage.ABOUT) { contentModifier, topBar ->
            SyncScrollingPage(
                modifier = contentModifier,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                topBar = topBar,
            ) {
                SyncAboutContent(
                    title = title,
                    body = body,
                    color = color,
                    style = style,
                    prompts = prompts,
                    m = m,
                    density = density,
                )
            }
        }
    }

    /** Text style taking the font and size of [body], drawn in [color]. */
    private fun aboutStyle(density: Density, body: TextView, color: Color): TextStyle {
        val typeface = body.typeface
        return TextStyle(
            fontSize = with(density) { body.textSize.toSp() },
            color = color,
            fontFamily = FontFamily(typeface),
        )
    }
}
