package app.iso.gk.ui

import android.os.Bundle
import android.text.format.Formatter
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.cache.CacheCleanerRules
import app.iso.gk.cache.CacheCleanerService
import app.iso.gk.cache.CacheCleanerViewModel
import app.iso.gk.cache.CacheHistory
import app.iso.gk.cache.CacheInventory
import app.iso.gk.cache.CacheInventoryState
import app.iso.gk.cache.CachePermissions
import app.iso.gk.cache.CacheRun
import app.iso.gk.cache.CacheRunState
import app.obvoto.shared.screens.CacheCleanerAppItem
import app.obvoto.shared.screens.CacheCleanerContent
import app.obvoto.shared.screens.CacheCleanerContentState
import app.obvoto.shared.screens.CacheCleanerResult
import app.obvoto.shared.screens.CacheCleanerStyle
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch

/**
 * Lists launchable apps with their cache sizes and clears the chosen ones through
 * CacheCleanerService (usage access for sizes, the accessibility service for the taps).
 */
class CacheCleanerActivity : ThemedActivity() {
    internal val model: CacheCleanerViewModel by viewModels()
    /** A run the user asked for while a permission screen was open; started on return. */
    internal var pendingRun = false
    internal var requesting = false
    private var requestedAt = 0L
    private var content by mutableStateOf(CacheCleanerContentState())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val reference = android.widget.TextView(this)
        val style = CacheCleanerStyle(
            TextStyle(Color(reference.currentTextColor)),
            Color(MaterialColors.getColor(reference, R.attr.colorPrimary)),
            Color(MaterialColors.getColor(reference, R.attr.colorOnPrimary)),
            Color(MaterialColors.getColor(reference, R.attr.colorOutline)),
        )
        setContent {
            Column(sharedPageBackground(this)) {
                SharedToolPageHeader(this@CacheCleanerActivity, "Cache cleaner", ::finish) {}
                CacheCleanerContent(
                    content, style, model::all, model::toggle, ::requestRun,
                    onSpeed = { if (!ProAccess.active) model.message("Pro cleans without pauses between apps") },
                    onNewCleanup = { CacheRun.state.value.runId.takeIf { it.isNotBlank() }?.let(CacheHistory(this@CacheCleanerActivity)::dismiss); model.refresh() },
                    onDone = ::finish,
                    icon = { pkg ->
                        val icon by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, pkg) { value = loadAppIcon(pkg) }
                        icon?.let { Image(it, null, Modifier.size(40.dp)) }
                    },
                )
            }
        }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { collectState() } }
    }

    override fun onResume() {
        super.onResume()
        requesting = false
        if (pendingRun && !CacheCleanerRules.pendingRunFresh(requestedAt, System.currentTimeMillis())) pendingRun = false
        model.refresh()
    }

    private fun requestRun() {
        if (CacheRun.state.value.running) return CacheRun.stop()
        pendingRun = true
        requestedAt = System.currentTimeMillis()
        attemptRun()
    }

    /** Opens the missing permission screen, or hands the selection to the connected service. */
    fun attemptRun() {
        val service = CacheCleanerService.connected?.get()
        when {
            !CacheInventory.usageAllowed(this) && !CachePermissions.manualOnly(this) -> {
                requesting = true
                startActivity(CachePermissions.usage(this))
            }
            service == null || !CachePermissions.enabled(this) -> {
                requesting = true
                startActivity(CachePermissions.accessibility(this))
            }
            else -> {
                pendingRun = false
                val state = model.state.value
                service.startQueue(state.apps.filter { it.packageName in state.selected }.map { it.packageName to it.label })
            }
        }
    }

    fun render(state: CacheInventoryState, run: CacheRunState) {
        val size = { bytes: Long? -> bytes?.let { Formatter.formatShortFileSize(this, it) } ?: "Size unknown" }
        val done = !run.running && run.completed && run.runId.isNotBlank() && !CacheHistory(this).dismissed(run.runId)
        content = CacheCleanerContentState(
            summary = "${state.apps.size} apps · ${size(CacheInventory.total(state.apps))}",
            detail = "${state.selected.size} selected",
            speed = if (ProAccess.active) "Fast" else "Paced",
            status = state.message.ifBlank { run.label },
            scanning = state.scanning,
            running = run.running,
            done = run.done,
            total = run.total.coerceAtLeast(1),
            allSelected = state.apps.isNotEmpty() && state.selected.size == state.apps.size,
            allEnabled = !run.running && state.apps.isNotEmpty(),
            runLabel = if (run.running) "Stop" else "Clean ${state.selected.size}",
            runEnabled = run.running || state.selected.isNotEmpty(),
            apps = state.apps.map { CacheCleanerAppItem(it.packageName, it.label, size(it.bytes), it.packageName in state.selected, !run.running) },
            result = if (!done) null else CacheCleanerResult(run.label, size(run.reduction), "Freed so far: ${size(run.lifetimeReduction)}",
                "${run.cleared} cleared · ${run.skipped} skipped", "Android may rebuild some caches as apps run again."),
        )
    }

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
