package app.iso.gk.ui.offcanvas

import android.os.SystemClock
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.iso.gk.sync.SyncFileTrace
import app.iso.gk.sync.SyncPeers
import app.iso.gk.utils.AppDiagnostics
import app.obvoto.shared.screens.SyncHistoryList
import app.obvoto.shared.screens.SyncHistoryRun
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.syncHistoryRows
import com.google.android.material.color.MaterialColors
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DeviceSyncFragment : Fragment() {

    private var page: SyncPage = SyncPage.FOLDERS
    private var pageHost: ComposeView? = null
    private var historyFiles: List<SyncFileTrace> = emptyList()
    private var historyLoading = false
    private var historyLoadedAt = 0L
    private var historyError: String? = null
    private var historyLimit = 100

    private fun history(m: GroupedMenuUi, cfg: JSONObject) {
        // Reload file receipts at most once a second and never while a load is running.
        if (!historyLoading && (historyLoadedAt == 0L || SystemClock.elapsedRealtime() - historyLoadedAt > 1_000L)) {
            historyLoading = true
            // The background read uses the application context, not the fragment's.
            val app = requireContext().applicationContext
            val limit = historyLimit
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    historyFiles = withContext(Dispatchers.IO) { loadHistoryFiles(app, limit) }
                    historyError = null
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the view's scope stops the coroutine instead of
                    // being reported as a read failure.
                    throw e
                } catch (e: Exception) {
                    AppDiagnostics.report("SyncHistory.read", e)
                    historyError = "Could not load file receipts. Sync run summaries are still available."
                } finally {
                    // Stamped even after a failure, so a failed read is retried at most once a
                    // second rather than on every render.
                    historyLoadedAt = SystemClock.elapsedRealtime()
                    historyLoading = false
                }
                // The load can finish after the fragment is detached or another page is shown, so
                // only the history page re-renders.
                if (isAdded && page == SyncPage.HISTORY) render()
            }
        }
        val df = DateFormat.getDateTimeInstance()
        // Runs from every peer are merged newest first; a peer without "history" adds nothing, and
        // entries that are not objects are skipped.
        val runs = SyncPeers.views(cfg)
            .flatMap { p -> (p.optJSONArray("history") ?: JSONArray()).let { h -> (0 until h.length()).mapNotNull { i -> h.optJSONObject(i) } } }
            .sortedByDescending { it.optLong("time") }
            .map { r ->
                SyncHistoryRun(
                    "${r.optString("status")} · ${r.optString("folder")}",
                    "${r.optString("device")} · ${df.format(Date(r.optLong("time")))}\n" +
                        "${r.optInt("count")} changes completed · ${r.optString("detail")}"
                )
            }
        val files = historyFiles
        val limit = historyLimit
        // A full page suggests more receipts exist, e.g. limit 100 with 100 files shows "load
        // more", but never once the limit reaches 2000.
        val canLoadMore = files.size >= limit && limit < 2_000
        val content = HistoryContent(files, syncHistoryRows(runs, files.size, canLoadMore, historyError))
        historyContent = content
        // Later calls only replace historyContent and reuse the existing host.
        if (pageHost != null) return
        // Plain TextViews supply the theme's text sizes, colors and typefaces for the Compose list.
        val title = TextView(m.context).apply { textSize = 16f }
        val caption = TextView(m.context).apply { textSize = 12f }
        val detail = TextView(m.context).apply { textSize = 14f }
        val onSurface = Color(MaterialColors.getColor(title, android.R.attr.textColorSecondary))
        val onSurfaceVariant = Color(MaterialColors.getColor(title, app.iso.gk.R.attr.colorPrimary))
        val error = Color(MaterialColors.getColor(title, app.iso.gk.R.attr.colorSurfaceVariant))
        val owner = viewLifecycleOwner
        val host = ComposeView(m.context).apply {
            tag = "sync.history.list"
            // The composition is released when the host leaves the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val content = historyContent
                val density = LocalDensity.current
                fun style(view: TextView) = TextStyle(
                    color = Color(view.currentTextColor),
                    fontSize = with(density) { view.textSize.toSp() },
                    fontFamily = FontFamily(view.typeface)
                )
                SyncFullPage(m, SyncPage.HISTORY) { bodyModifier, header ->
                    SyncHistoryList(
                        rows = content.rows,
                        modifier = bodyModifier,
                        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                        primaryStyle = style(title),
                        secondaryStyle = style(caption).copy(color = onSurface),
                        trailingStyle = style(caption).copy(color = onSurfaceVariant),
                        dividerColor = onSurface.copy(alpha = 0.12f),
                        keyAt = { content.files[it].id },
                        onLoadMore = {
                            if (!historyLoading) {
                                // The limit grows in steps of 100 and stops at 2000, e.g. 1900
                                // becomes 2000 and 2000 stays 2000.
                                historyLimit = (historyLimit + 100).coerceAtMost(2_000)
                                // Zero skips the one-second throttle, so the next render reloads
                                // straight away with the larger limit.
                                historyLoadedAt = 0L
                                render()
                            }
                        },
                        leading = header
                    ) {
                        syncHistoryFileRow(content.files[it], df, detail, error, density, m, owner)
                    }
                }
            }
        }
        showSyncPage(host)
    }

}
