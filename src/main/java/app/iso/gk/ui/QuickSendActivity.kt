/*
 * Runs a Quick Share screen with three tabs: Share, History and Settings. On Share the user builds
 * a payload from files, a folder, media, text, the clipboard or an installed app, then sends it to
 * a paired device through DeviceSync or to a nearby peer found by NearbyShare. The payload is kept
 * in the QuickSendState view model so it survives recreation, while the page, the chosen peer and
 * the sending flag go into the saved-instance bundle. render() is the central refresh: it bumps
 * settingsVersion, recomputes the status message for the current page, and runs after nearly every
 * change, including from the NearbyShare, SyncPairing, SyncActivity and ProAccess observers. Entry
 * points check ProfileSecurity.requiresActive first and do nothing, or show a lock message, while
 * it returns true.
 */
package app.iso.gk.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProSheet
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.NearbyShare
import app.iso.gk.sync.NearbyShareBluetooth
import app.iso.gk.sync.NearbyShareKeys
import app.iso.gk.sync.NearbyShareLan
import app.iso.gk.sync.QuickSend
import app.iso.gk.sync.QuickShareTransfers
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPlatform
import app.iso.gk.sync.SyncTransport
import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.ui.offcanvas.NotificationSettingsSheet
import app.iso.gk.ui.offcanvas.SettingsOffCanvas
import app.iso.gk.ui.offcanvas.SharedCenteredStepper
import app.iso.gk.ui.offcanvas.SharedToggleControls
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.MediaSharing
import app.iso.gk.utils.ProfileSecurity
import app.iso.gk.utils.ToolBottomNavigation
import app.iso.gk.utils.TransferCompletion
import app.iso.gk.utils.showMessage
import app.obvoto.shared.controls.QuickShareDeviceChoice
import app.obvoto.shared.controls.QuickShareFileState
import app.obvoto.shared.screens.QuickShareAction
import app.obvoto.shared.screens.QuickShareHeader
import app.obvoto.shared.screens.QuickShareHistory
import app.obvoto.shared.screens.QuickShareHistoryDeleteConfirmation
import app.obvoto.shared.screens.QuickShareHistoryEntry
import app.obvoto.shared.screens.QuickShareHistoryFile
import app.obvoto.shared.screens.QuickShareNearbyDevices
import app.obvoto.shared.screens.QuickSharePage
import app.obvoto.shared.screens.QuickShareSend
import app.obvoto.shared.screens.QuickShareSettings
import app.obvoto.shared.screens.QuickShareSettingsLabel
import app.obvoto.shared.screens.QuickShareSource
import app.obvoto.shared.screens.QuickShareSources
import app.obvoto.shared.screens.QuickShareTextInput
import app.obvoto.shared.screens.quickShareTabs
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException

/**
 * The screen is a vertical LinearLayout holding one ComposeView; its state fields are declared
 * both here at the top and at the end of the class.
 */
class QuickSendActivity : ThemedActivity() {

    /**
     * Holds the root view once onCreate has built it. Observers skip render() while this is null,
     * and the Compose toggles and stepper use it with !! as their anchor.
     */
    private var themeAnchor: View? = null
    /**
     * The history load in flight. loadReceipts cancels it before starting another, so only the
     * newest list is written to transferRows.
     */
    private var receiptsJob: Job? = null
    /**
     * Incremented by every render(). ShareContent and SettingsContent read it so they recompose
     * even though payload is not Compose state, and the toggles and stepper receive it as their
     * refresh signal or key.
     */
    private val settingsVersion = mutableIntStateOf(0)

    /**
     * Status text for QuickSharePage. The three progress fields below are filled only from
     * SyncActivity updates while the History page is open.
     */
    private var message by mutableStateOf("")
    private var progressActive by mutableStateOf(false)
    private var progressCompleted by mutableIntStateOf(0)
    private var progressTotal by mutableIntStateOf(0)

    /**
     * Plain field, so the UI sees a change only after render() bumps settingsVersion. Every
     * assignment is mirrored into QuickSendState.
     */
    private var payload: QuickSend.Payload? = null
    /**
     * Always one of quickShareTabs. Unknown values from the bundle or intent fall back to "Share"
     * or to the current page.
     */
    private var page by mutableStateOf("Share")
    /**
     * Takes precedence over the default text in share() and history(). It is cleared whenever a
     * new payload is selected.
     */
    private var resultMessage: String? = null
    /**
     * True while a background source build or app listing runs. It blocks the other sources and
     * the send buttons until the work finishes.
     */
    private var preparingSource by mutableStateOf(false)
    /**
     * A dialog title paired with its initial text. When non-null, ShareSourceDialogs shows the
     * text input.
     */
    private var textInput by mutableStateOf<Pair<String, String>?>(null)
    /**
     * When non-null, the app picker dialog is shown. An empty list shows a "no apps" message
     * instead of rows.
     */
    internal var appChoices by mutableStateOf<List<ShareableAndroidApp>?>(null)

    /**
     * Multi-document picker. A cancelled (empty) result or a locked profile is ignored, more than
     * 500 picks are refused with a message, and duplicate URIs collapse through distinct(), so
     * picking the same document twice yields one entry.
     */
    private val sourceFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { selected ->
        if (selected.isNotEmpty() && !ProfileSecurity.requiresActive(this)) {
            if (selected.size > 500) {
                showMessage("Quick Share supports up to 500 files per transfer.")
            } else {
                selectPayload(QuickSend.Payload(selected.distinct(), null, true))
            }
        }
    }

    /**
     * The tree URI is null when the user cancels. Otherwise the folder is turned into a payload on
     * the IO dispatcher through prepareSource.
     */
    private val sourceFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        tree?.let { prepareSource { QuickSend.receiveFolder(this, it) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model outlives configuration changes, so a payload built earlier is reused
        // instead of parsing the launch intent again.
        val state = ViewModelProvider(this)[QuickSendState::class.java]
        // The sending flag is saved only when peerId is non-empty, so a nearby send (peerId "") is
        // never restored as in progress.
        sending = savedInstanceState?.getBoolean("sending") == true
        peerId = savedInstanceState?.getString("peer").orEmpty()
        selectedPeer = savedInstanceState?.getString("selectedPeer").orEmpty()
        // A saved page wins over the "quick.page" extra. Anything not in quickShareTabs becomes
        // "Share".
        page = (savedInstanceState?.getString("page") ?: intent.getStringExtra("quick.page"))
            ?.takeIf { it in quickShareTabs } ?: "Share"
        // The intent is parsed only when the view model has no payload and the action is SEND or
        // SEND_MULTIPLE. A parse failure leaves payload null and keeps the exception message in
        // resultMessage.
        payload = state.payload ?: if (intent.action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            runCatching { QuickSend.payload(intent) }.onFailure { resultMessage = it.message }.getOrNull()
        } else null
        state.payload = payload

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            ExpandedHeaderActions.applyPageBackground(this)
            // System-bar insets become padding on the root so the Compose content clears the
            // status and navigation bars. The insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        themeAnchor = root
        // The ComposeView is added with height 0 and weight 1, so it fills the vertical
        // LinearLayout.
        root.addView(ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedActivityTheme(this@QuickSendActivity) {
                    // Changing tabs sets page first and then calls render(), so the message
                    // matches the new tab.
                    QuickSharePage(
                        page = page,
                        onPageChange = { page = it; render() },
                        message = message,
                        active = progressActive,
                        completed = progressCompleted,
                        total = progressTotal,
                        header = { HeaderContent() },
                        bottomBar = {
                            ToolBottomNavigation.Content(this@QuickSendActivity, R.id.quickShareNav)
                        },
                        content = {
                            when {
                                // While the profile is locked no tab content is composed; only the
                                // lock message set by render() is visible.
                                ProfileSecurity.requiresActive(this@QuickSendActivity) -> Unit
                                page == "History" -> HistoryContent()
                                page == "Settings" -> SettingsContent()
                                else -> ShareContent()
                            }
                        },
                    )
                    // The delete confirmation draws over the page whenever historyToDelete holds
                    // an id. Confirm clears the id before deleting, so the dialog closes
                    // immediately.
                    historyToDelete?.let { id ->
                        if (!ProfileSecurity.requiresActive(this@QuickSendActivity)) {
                            QuickShareHistoryDeleteConfirmation(
                                onConfirm = { historyToDelete = null; deleteHistory(id) },
                                onDismiss = { historyToDelete = null },
                            )
                        }
                    }
                }
            }
        }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Both sync services are initialised after the content view exists and before their
        // observers are registered below.
        DeviceSync.init(this)
        NearbyShare.init(this)
        // Re-renders on nearby-share changes only once the root view exists.
        NearbyShare.changes.observe(this) { if (themeAnchor != null && page in listOf("Share", "Settings", "History")) render() }
        // Receives the media picker's result. file-scheme URIs are converted to content URIs
        // through the "$packageName.files" FileProvider authority. A file URI without a path makes
        // requireNotNull throw, which runCatching turns into resultMessage. An empty list leaves
        // the current payload unchanged.
        supportFragmentManager.setFragmentResultListener("notes-attachment-picker", this) { _, result ->
            runCatching {
                val uris = (result.getParcelableArrayList<Uri>("uris") ?: emptyList()).map { uri ->
                    if (uri.scheme == "file") FileProvider.getUriForFile(this, "$packageName.files", File(requireNotNull(uri.path))) else uri
                }
                if (uris.isNotEmpty()) {
                    payload = QuickSend.Payload(uris, null, true, result.getStringArrayList("albumPaths").orEmpty())
                    state.payload = payload
                    resultMessage = null
                    // The NFC source depends on the payload (see quickTapSource), so it is told
                    // about the change.
                    QuickTapNfc.changed(this)
                    render()
                }
            }.onFailure { resultMessage = it.message; render() }
        }
        // Online status of paired devices matters only on the Share page.
        SyncPairing.online.observe(this) { if (page == "Share") render() }
        // Any change to stored transfers reloads the history rows.
        QuickShareTransfers.changes.observe(this) { loadReceipts() }
        // The returned handle is closed in onDestroy.
        proObserver = ProAccess.observe(proChanged)
        // Only updates for the send this screen started are used: sending must be true and the
        // peer id must match, which excludes nearby sends because their peerId is "". render()
        // resets progressActive to false, so the progress mirrored here lasts only until the next
        // render.
        SyncActivity.state.observe(this) { state ->
            if (sending && state.peerId == peerId) {
                if (page == "History") {
                    message = state.detail; progressActive = state.active
                    progressTotal = state.total; progressCompleted = state.completed
                }
                // When the transfer stops, its final detail becomes the result message and the
                // sending flag clears.
                if (!state.active) { sending = false; resultMessage = state.detail; render() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent is required because openReceivedFile reads getIntent(), which would otherwise
        // still return the old intent.
        setIntent(intent)
        if (intent.action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            // A new share intent always replaces the payload, even with null when parsing fails,
            // and moves to the Share page. Other intents only switch the page when a valid
            // "quick.page" extra is present.
            payload = runCatching { QuickSend.payload(intent) }
                .onFailure { resultMessage = it.message }
                .getOrNull()
            ViewModelProvider(this)[QuickSendState::class.java].payload = payload
            // A successful parse clears the old result; a failure keeps its own message.
            if (payload != null) resultMessage = null
            page = "Share"
        } else {
            page = intent.getStringExtra("quick.page")?.takeIf { page -> page in quickShareTabs } ?: page
        }
        render()
        openReceivedFile()
    }


    @Composable
    private fun HeaderContent() {
        val sections = LocalDensity.current
        val uiText = remember {
            MaterialToolbar(this)
                .apply { title = "Quick Share" }
                .children
                .filterIsInstance<TextView>()
                .firstOrNull { it.text.toString() == "Quick Share" }
        }
        val titleStyle = uiText?.let {
            TextStyle(
                color = Color(it.currentTextColor),
                fontSize = with(sections) { it.textSize.toSp() },
                fontFamily = FontFamily(it.typeface),
            )
        } ?: MaterialTheme.typography.titleLarge
        QuickShareHeader(
            { onBackPressedDispatcher.onBackPressed() },
            "System share",
            { openSystemShare() },
            {
                Icon(
                    painterResource(R.drawable.ic_go_back),
                    null,
                    Modifier.size(24.dp),
                    MaterialTheme.colorScheme.onSurface,
                )
            },
            {
                Icon(
                    painterResource(R.drawable.ic_more),
                    null,
                    Modifier.size(24.dp),
                    MaterialTheme.colorScheme.onSurface,
                )
            },
            titleStyle,
            4.dp,
            20.dp,
        )
    }

    /**
     * Needs an unlocked profile and a selected payload. The chooser excludes this activity so the
     * system sheet cannot lead back into this screen. Any exception while building or starting the
     * chooser shows the generic share-failed string.
     */
    fun openSystemShare() {
        if (ProfileSecurity.requiresActive(this)) return showMessage("Unlock your profile to share")
        val current = payload ?: return showMessage("Select media or files first")
        runCatching {
            startActivity(
                Intent.createChooser(MediaSharing.systemIntent(this, current), "Share with another app")
                    .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf<Parcelable>(ComponentName(this, QuickSendActivity::class.java)))
            )
        }.onFailure { showMessage(getString(R.string.media_share_failed)) }
    }

    /**
     * The "quick.openFile" extra is removed after it is read, so onResume and onNewIntent, which
     * both call this, open a given file once. An unknown fingerprint opens nothing.
     */
    private fun openReceivedFile() {
        if (ProfileSecurity.requiresActive(this)) return
        val fingerprint = intent.getStringExtra("quick.openFile") ?: return
        intent.removeExtra("quick.openFile")
        QuickSend.receivedFile(fingerprint)?.let { TransferCompletion.openFile(this, it.path) }
    }

    /**
     * Runs whether or not the permissions were granted: watching restarts, and discovery is
     * enabled only when enableDiscovery asked for it. A failure there is kept in resultMessage.
     */
    private val nearbyPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        NearbyShare.watch(this)
        if (discoverAfterPermission) {
            discoverAfterPermission = false
            runCatching { NearbyShare.enable(this) }.onFailure { resultMessage = it.message }
        }
        render()
    }

    // Asks for the nearby permissions first and turns discovery on once they are granted.
    private fun enableDiscovery() {
        if (!NearbyShareBluetooth.permitted(this)) {
            discoverAfterPermission = true
            nearbyPermissions.launch(NearbyShareBluetooth.permissions())
            return
        }
        // Can throw; every caller wraps this in runCatching.
        NearbyShare.enable(this)
    }

    override fun onResume() {
        super.onResume()
        // Watching is paired with unwatch() in onPause, so it runs only while the screen is in the
        // foreground.
        NearbyShare.watch(this)
        // Device sync starts only when it is enabled and either access is allowed or the transport
        // mode is not INTERNET. Failures from start are ignored.
        if (DeviceSync.enabled(this) &&
            (DeviceSync.accessAllowed || SyncTransport.mode(this) != SyncTransport.Mode.INTERNET))
            runCatching { DeviceSync.start(this) }
        render()
        openReceivedFile()
    }
    override fun onPause() { NearbyShare.unwatch(); super.onPause() }

    /**
     * Always loads every stored transfer, because the limit is Int.MAX_VALUE. historyLimit only
     * trims what HistoryContent displays, which lets hasMore compare the full count against it.
     */
    private fun loadReceipts() {
        receiptsJob?.cancel()
        receiptsJob = lifecycleScope.launch {
            transferRows = withContext(Dispatchers.IO) {
                QuickShareTransfers.list(this@QuickSendActivity, Int.MAX_VALUE)
            }
        }
    }

    /**
     * Maps one stored file JSON to display state. Missing keys become "" or 0 through optString
     * and optLong, so progress text such as "0 B / 0 B" appears for rows without sizes.
     */
    private fun JSONObject.fileState() = QuickShareFileState(
        optString("name"),
        optString("status"),
        "${Formatter.formatShortFileSize(this@QuickSendActivity, optLong("bytes"))} / ${Formatter.formatShortFileSize(this@QuickSendActivity, optLong("size"))}",
        optLong("bytes"),
        optLong("size"),
    )

    @Composable
    private fun HistoryContent() {
        // Recomputed only when the rows or the limit change. Only the first historyLimit rows
        // become entries.
        val entries = remember(transferRows, historyLimit) {
            transferRows.take(historyLimit).map { transfer ->
                val date = Date(transfer.optLong("time"))
                // A transfer without an "items" array shows no files.
                val files = transfer.optJSONArray("items") ?: JSONArray()
                QuickShareHistoryEntry(
                    id = transfer.optString("id"),
                    day = DateFormat.getDateInstance(DateFormat.FULL).format(date),
                    time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date),
                    method = transfer.optString("method", "Quick Share"),
                    description = "${if (transfer.optBoolean("incoming")) "Received from" else "Sent to"} ${transfer.optString("device")} · ${transfer.optString("status")}",
                    files = (0 until files.length()).map { index ->
                        val file = files.getJSONObject(index)
                        val path = file.optString("path")
                        // A blank thumbnail falls back to the file's own path.
                        QuickShareHistoryFile(file.fileState(), path, file.optString("thumbnail").ifBlank { path })
                    },
                    canDelete = transfer.optString("status") != "Transferring",
                )
            }
        }
        QuickShareHistory(
            entries = entries,
            emptyMessage = "No Quick Share transfers yet.".takeIf { !sending },
            comparisonCode = NearbyShare.comparisonCode(),
            hasMore = transferRows.size > historyLimit,
            onMore = { historyLimit += 30; loadReceipts() },
            onDelete = { historyToDelete = it },
            onOpen = { TransferCompletion.openFile(this, it) },
            thumbnail = ComposableSingletonsQuickSendActivityKt.historyFileThumbnail,
        )
    }

    /**
     * Deletes on the IO dispatcher, then reloads so the list drops the entry.
     */
    private fun deleteHistory(id: String) {
        if (ProfileSecurity.requiresActive(this)) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                QuickShareTransfers.delete(this@QuickSendActivity, id)
            }
            loadReceipts()
        }
    }

    private fun render() {
        // The version bumps before the lock check, so even the locked path recomposes the Compose
        // content. Progress is cleared on each render and restored only by the next SyncActivity
        // update.
        settingsVersion.intValue++
        progressActive = false
        if (ProfileSecurity.requiresActive(this)) {
            message = "Unlock your profile in obvoTo to continue."
            return
        }
        when (page) {
            "History" -> history()
            "Settings" -> settings()
            else -> share()
        }
    }

    private fun share() {
        val item = payload
        // resultMessage wins over the default text. For example, a payload with 3 URIs and text
        // gives "Send 3 file(s) and shared text", and an empty URI list gives the text-only
        // prompt.
        message = resultMessage ?: when {
            item == null -> "Select media or files, then choose a destination."
            item.uris.isEmpty() -> "Send shared text or link"
            else -> "Send ${item.uris.size} file(s)${if (item.text != null) " and shared text" else ""}"
        }
        shareEnabled = DeviceSync.enabled(this)
        // Devices with a pending unpair are hidden, which also makes them unselectable for
        // sending.
        sharePeers = DeviceSync.store.pairedDevices().filterNot { it.optBoolean("unpairPending") }
    }

    /**
     * Set by enableDiscovery before asking for permissions; the permission callback reads it and
     * resets it.
     */
    private var discoverAfterPermission = false

    fun browseShareMedia() {
        // The tag check prevents stacking a second picker on repeated taps or after recreation,
        // since the fragment manager restores the existing one.
        if (supportFragmentManager.findFragmentByTag("quick-share-picker") == null)
            EditorMediaPicker.forQuickShare().show(supportFragmentManager, "quick-share-picker")
    }

    /**
     * The single point for a new payload: it updates the field and the view model, clears the old
     * result, notifies NFC and re-renders. It is ignored while the profile is locked.
     */
    private fun selectPayload(value: QuickSend.Payload) {
        if (ProfileSecurity.requiresActive(this)) return
        payload = value
        ViewModelProvider(this)[QuickSendState::class.java].payload = value
        resultMessage = null
        QuickTapNfc.changed(this)
        render()
    }

    fun prepareSource(work: suspend () -> QuickSend.Payload) {
        // Refuses to start while a send or another preparation runs. The flag clears in finally,
        // so a cancelled or failed build also re-enables the sources.
        if (sending || preparingSource || ProfileSecurity.requiresActive(this)) return
        preparingSource = true
        lifecycleScope.launch {
            try {
                selectPayload(withContext(Dispatchers.IO) { work() })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                resultMessage = e.message ?: "Could not prepare this share."
                render()
            } finally {
                preparingSource = false
            }
        }
    }

    fun onSourceSelected(source: QuickShareSource) {
        if (sending || preparingSource || ProfileSecurity.requiresActive(this)) return
        when (source) {
            QuickShareSource.FILE -> sourceFiles.launch(arrayOf("*/*"))
            QuickShareSource.MEDIA -> browseShareMedia()
            QuickShareSource.FOLDER -> sourceFolder.launch(null)
            // The text dialog is prefilled with the payload's current text, or "" when there is
            // none.
            QuickShareSource.TEXT -> textInput = "Share text" to (payload?.text.orEmpty())
            QuickShareSource.PASTE -> {
                val clipboard = getSystemService(ClipboardManager::class.java)
                // Only the first clip item is used. Its text is preferred; otherwise a URI is
                // accepted only with an http or https scheme, and anything else opens the dialog
                // empty.
                val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                val value = item?.text?.toString() ?: item?.uri?.takeIf {
                    it.scheme in setOf("http", "https") }?.toString()
                textInput = "Paste text" to (value.orEmpty())
            }
            QuickShareSource.APP -> {
                // Sets preparingSource directly rather than using prepareSource, because the
                // result fills appChoices instead of producing a payload.
                preparingSource = true
                lifecycleScope.launch {
                    try {
                        appChoices = withContext(Dispatchers.IO) { shareableAndroidApps(this@QuickSendActivity) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        resultMessage = "Could not list installed apps."
                        render()
                    } finally {
                        preparingSource = false
                    }
                }
            }
        }
    }

    @Composable
    private fun ShareSourceDialogs() {
        // Confirming merges the text into the existing payload through copy, which keeps its
        // files, or builds a text-only payload with no URIs.
        textInput?.let { (title, value) ->
            QuickShareTextInput(
                title,
                value,
                { text ->
                    textInput = null
                    val current = payload
                    selectPayload(
                        current?.copy(text = text) ?: QuickSend.Payload(
                            emptyList(),
                            text
                        )
                    )
                },
            ) { textInput = null }
        }
        appChoices?.let { apps ->
            AlertDialog(
                onDismissRequest = { appChoices = null },
                confirmButton = { TextButton(onClick = { appChoices = null }) { Text("Cancel") } },
                title = { Text("Share to app") },
                text = {
                    if (apps.isEmpty()) Text("No shareable apps are installed.")
                    else LazyColumn(Modifier.heightIn(max = 440.dp)) {
                        // Rows are keyed by package name, so each row keeps its identity if the
                        // list changes.
                        items(apps, key = { it.packageName }) { app ->
                            QuickShareAppRow(app, this@QuickSendActivity)
                        }
                    }
                },
            )
        }
    }

    @Composable
    private fun ShareContent() {
        // Reading the counter subscribes this composable, so render() refreshes it after plain
        // fields such as payload, sending and preparingSource change.
        settingsVersion.intValue
        val item = payload
        val toggle = remember { MaterialSwitch(this) }
        val tapMessage = when {
            item == null -> null
            // Tap-to-share is offered only for exactly one URI, no text, and no relative path
            // containing "/". A folder payload with "Album/a.jpg" therefore gets the second
            // message. This is the same test quickTapSource uses.
            item.uris.size == 1 && item.text == null && item.relativePaths.none { "/" in it } ->
                "Tap nearby: keep this screen open on the sending phone, open obvoTo on the receiving phone, then hold the phones together."
            else ->
                "Tap nearby currently supports one file at a time. Paired-device sharing supports this full selection."
        }
        QuickShareSend(
            shareEnabled,
            {
                // Each device is keyed by its id, so choice rows keep their state when the list
                // changes.
                sharePeers.forEach { device ->
                    key(device.optString("id")) {
                        DeviceChoice(device)
                    }
                }
            },
            {
                QuickShareSources(
                    ::onSourceSelected,
                    { Text("Share from") },
                    !sending && !preparingSource,
                )
                QuickShareAction(
                    if (item == null) "Select media and files" else "Change selection",
                    ::browseShareMedia,
                    !sending && !preparingSource,
                )
                ShareSourceDialogs()
            },
            item != null && !sending && !preparingSource && sharePeers.any {
                it.optString("id") == selectedPeer
            },
            ::sendSelected,
            ::openDevices,
            tapMessage,
            {
                // Peers whose "until" time has passed are hidden. The check uses the clock at
                // composition time, so the list refreshes only on recomposition.
                val peers = NearbyShare.peers.filter { it.until > System.currentTimeMillis() }
                QuickShareNearbyDevices(
                    comparisonCode = NearbyShare.comparisonCode(),
                    error = NearbyShare.error,
                    hasPeers = peers.isNotEmpty(),
                    permissionAction = {
                        if (!NearbyShareBluetooth.permitted(this@QuickSendActivity)) {
                            QuickShareAction(
                                "Enable nearby Bluetooth search",
                                {
                                    // This button only requests the permissions; with the flag
                                    // false, the callback does not turn discovery on.
                                    discoverAfterPermission = false
                                    nearbyPermissions.launch(NearbyShareBluetooth.permissions())
                                },
                            )
                        }
                    },
                    peerActions = {
                        peers.forEach { peer ->
                            val status = NearbyShareKeys.claimedName(peer.name) + " · unverified"
                            QuickShareAction(
                                status,
                                { sendNearby(item, peer) },
                                item != null && !sending
                            )
                        }
                    },
                )
            },
            {
                SharedToggleControls.Content(
                    anchor = themeAnchor!!,
                    title = "Discoverable",
                    read = NearbyShare::discoverable,
                    textReference = toggle,
                    refreshVersion = settingsVersion,
                    change = { active ->
                        runCatching {
                            // Turning the switch on may only launch the permission request;
                            // discovery then starts in the permission callback.
                            if (active) enableDiscovery() else NearbyShare.stopDiscovery()
                        }.onFailure {
                            resultMessage = it.message
                            render()
                        }
                    },
                )
            },
        )
    }

    private fun sendNearby(
        item: QuickSend.Payload?, peer: NearbyShareLan.Peer
    ) {
        // Does nothing without a payload or while the profile is locked.
        if (item == null || ProfileSecurity.requiresActive(this)) return
        runCatching {
            // peerId is cleared so the SyncActivity observer ignores this send and
            // onSaveInstanceState does not save it as in progress.
            peerId = ""
            sending = true; resultMessage = "Waiting for ${peer.name} to accept"
            page = "History"; render()
            NearbyShare.send(this, peer, item) { error ->
                if (isDestroyed) return@send
                sending = false
                resultMessage =
                    error ?: "Sent successfully · files verified"
                render()
            }
        }.onFailure { sending = false; resultMessage = it.message; render() }
    }
    fun sendSelected() {
        val selectedPayload = payload ?: return
        // Needs a payload, no running send, an unlocked profile and device sync enabled.
        if (sending || ProfileSecurity.requiresActive(this) || !DeviceSync.enabled(this)) return
        // The device is looked up again by selectedPeer, so a device unpaired or pending unpair
        // since selection stops the send silently.
        val device =
            DeviceSync.store.pairedDevices()
                .firstOrNull {
                    it.optString("id") == selectedPeer &&
                            !it.optBoolean("unpairPending")
                }
                ?: return
        // Without access, a send whose preferred transport is INTERNET opens the Pro sheet instead
        // of sending.
        if (!DeviceSync.accessAllowed &&
            SyncTransport.preferred(this, device) == SyncTransport.Mode.INTERNET) {
            ProSheet().show(supportFragmentManager, "obvoto-pro")
            return
        }
        runCatching {
            // peerId is set before sending starts, so the SyncActivity observer accepts progress
            // for this device. resultMessage is cleared so history() shows the waiting text.
            peerId = device.getString("id")
            sending = true
            resultMessage = null
            page = "History"
            render()
            DeviceSync.quickSend(
                this, peerId, selectedPayload
            ) { error ->
                if (isDestroyed) return@quickSend
                sending = false
                resultMessage =
                    error ?: "Sent successfully · files verified"
                render()
            }
        }.onFailure {
            sending = false
            resultMessage = it.message ?: "Could not send"
            render()
        }
    }

    @Composable
    private fun DeviceChoice(device: JSONObject) {
        val id = device.optString("id")
        val name = device.optString("name", "Paired device")
        // A device counts as online only when the SyncPairing map holds true for its id; a missing
        // map or entry means offline.
        val online = SyncPairing.online.value?.get(id) == true
        QuickShareDeviceChoice(
            name = name,
            online = online,
            selected = id == selectedPeer,
            onSelect = { selectedPeer = id },
            modifier = Modifier.padding(top = 4.dp),
            deviceIcon = {
                Icon(
                    painterResource(
                        when (SyncPlatform.normalized(device.optString("platform"))) {
                            "android" -> R.drawable.ic_platform_android
                            "ios" -> R.drawable.ic_platform_apple
                            "macos" -> R.drawable.ic_platform_mac
                            "windows" -> R.drawable.ic_platform_windows
                            else -> R.drawable.ic_scan_phone
                        },
                    ),
                    null,
                    Modifier.fillMaxSize(),
                    MaterialTheme.colorScheme.primary,
                )
            },
            checkIcon = { Text("Paired") },
        )
    }

    private fun history() {
        // A stored result wins over the in-progress and default titles.
        message = resultMessage ?: if (sending) "Sending · waiting for transfer progress"
        else "Quick Share history"
    }

    private fun settings() {
        message = "Quick Share settings"
    }

    @Composable
    private fun SettingsContent() {
        // Reading the counter makes settings recompose on every render and keys the timeout
        // stepper.
        val version = settingsVersion.intValue
        // The switch and outlined button are never shown; they are created once as style
        // references for the shared controls.
        val toggle = remember { MaterialSwitch(this) }
        val outlined = remember { MaterialButton(this, null, R.attr.materialButtonOutlinedStyle) }
        val syncToggle: @Composable () -> Unit = {
            SettingsContentToggle(
                toggle = toggle,
                title = "Enable device sync",
                checked = { DeviceSync.enabled(this@QuickSendActivity) },
            ) { value ->
                DeviceSync.setEnabled(this@QuickSendActivity, value) { error ->
                    if (!isDestroyed) { error?.let { resultMessage = it }; render() }
                }
            }
        }
        val nfcToggle: @Composable (() -> Unit)? = {
            SettingsContentToggle(
                toggle = toggle,
                title = "Tap to share with NFC",
                checked = { QuickTapNfc.enabled(this@QuickSendActivity) },
                enabled = QuickTapNfc.supported(this@QuickSendActivity),
            ) { QuickTapNfc.setEnabled(this@QuickSendActivity, it) }
        }
        val discoverable: @Composable (() -> Unit)? = {
            SettingsTimeoutGroup(version, outlined, toggle)
        }
        QuickShareSettings(
            sync = syncToggle,
            transportExplanation = "Wi-Fi and Tailscale Quick Share are free and unlimited. Internet / cellular Quick Share requires Pro.",
            onDevices = ::openDevices,
            onSyncSettings = { SettingsOffCanvas.showSync(supportFragmentManager) },
            onNotifications = { NotificationSettingsSheet.open(supportFragmentManager) },
            destinationExplanation = "Received files: obvoTo/obvoTo Share. Existing files are kept.",
            nfc = nfcToggle,
            discovery = discoverable,
        )
    }

    @Composable
    private fun SettingsTimeoutGroup(version: Int, outlined: MaterialButton, toggle: MaterialSwitch) {
        // The same discovery toggle as on the Share page, with the same permission-first
        // behaviour.
        SettingsContentToggle(
            toggle = toggle,
            title = "Discoverable by anyone",
            checked = NearbyShare::discoverable,
        ) { active ->
            runCatching {
                if (active) enableDiscovery() else NearbyShare.stopDiscovery()
            }.onFailure {
                resultMessage = it.message
                render()
            }
        }
        QuickShareSettingsLabel("Discoverable timeout")
        // Rebuilds the stepper whenever the settings are rendered again.
        key(version) {
            val anchor = themeAnchor!!
            // The timeout is limited to 1 through 1440 minutes. A change stores the value and
            // calls render(), which bumps the version and rebuilds this stepper with the stored
            // value.
            SharedCenteredStepper.Content(
                parent = anchor,
                read = { NearbyShare.minutes(this@QuickSendActivity) },
                minimum = 1,
                maximum = 1440,
                description = "discoverable timeout",
                label = { "$it minutes" },
                change = {
                    NearbyShare.minutes(this@QuickSendActivity, it)
                    render()
                },
                button = outlined
            )
        }
        QuickShareSettingsLabel(
            "Discovery turns off automatically. Accepting a share does not pair the devices."
        )
    }

    @Composable
    private fun SettingsContentToggle(
        toggle: MaterialSwitch,
        title: String,
        checked: () -> Boolean,
        enabled: Boolean = true,
        onCheckedChange: (Boolean) -> Unit
    ) {
        // Requires themeAnchor, which is set before composition starts.
        val anchor = themeAnchor!!
        SharedToggleControls.Content(
            anchor = anchor,
            title = title,
            read = checked,
            enabled = enabled,
            textReference = toggle,
            refreshVersion = settingsVersion,
            change = onCheckedChange
        )
    }

    /**
     * Opens the main activity on its device sync Devices page.
     */
    fun openDevices() {
        startActivity(
            Intent(this, MainActivity::class.java).putExtra("showDeviceSync", true)
                .putExtra("sync.page", "Devices")
        )
    }

    /**
     * Opens a notes folder for the currently active gallery profile.
     */
    private fun openFolder(relativePath: String) {
        startActivity(
            Intent(this, NoteFolderActivity::class.java)
                .putExtra("profile", GalleryProfiles.active(this).id)
                .putExtra("notes.folder", relativePath)
        )
    }

    /**
     * Supplies the payload's single URI only under the same one-file, no-text, no-nested-path test
     * as the tap message; otherwise the superclass decides.
     */
    override fun quickTapSource(): Uri? =
        payload?.takeIf {
            it.uris.size == 1 && it.text == null && it.relativePaths.none { path -> "/" in path }
        }?.uris?.singleOrNull() ?: super.quickTapSource()

    /**
     * Re-renders when Pro access changes, but only once the UI exists.
     */
    private val proChanged: () -> Unit = { if (themeAnchor != null) render() }
    private var proObserver: AutoCloseable? = null
    /**
     * Closing the observer here stops Pro changes from calling render() on a destroyed activity.
     */
    override fun onDestroy() {
        proObserver?.close()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selectedPeer", selectedPeer)
        // Only paired-device sends are restored as in progress. The payload is not saved here
        // because the view model holds it.
        outState.putBoolean("sending", sending && peerId.isNotEmpty())
        outState.putString("peer", peerId)
        outState.putString("page", page)
        super.onSaveInstanceState(outState)
    }

    /**
     * The full stored transfer list; HistoryContent trims it to historyLimit.
     */
    private var transferRows by mutableStateOf<List<JSONObject>>(emptyList())
    /**
     * Starts at 30 and grows by 30 with each More tap.
     */
    private var historyLimit by mutableIntStateOf(30)
    /**
     * Id of the transfer awaiting delete confirmation, or null when no dialog is shown.
     */
    private var historyToDelete by mutableStateOf<String?>(null)
    /**
     * Id of the chosen paired device; "" means none is chosen.
     */
    private var selectedPeer by mutableStateOf("")
    /**
     * Paired devices without a pending unpair, refreshed by share().
     */
    private var sharePeers by mutableStateOf<List<JSONObject>>(emptyList())
    private var shareEnabled by mutableStateOf(false)
    /**
     * Plain fields, not Compose state; the UI follows them through render() bumping
     * settingsVersion. peerId is "" for nearby sends.
     */
    private var sending = false
    private var peerId = ""
}
