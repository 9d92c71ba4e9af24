package app.iso.gk.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.iso.gk.utils.ScanTransferGuard
import app.obvoto.shared.screens.EmptyFoldersLayout
import kotlinx.coroutines.launch

/**
 * Scans the chosen folders for empty subfolders and moves them to the Recycle Bin
 * (EmptyFoldersModel does the work; this screen picks folders and shows the plan).
 */
class EmptyFoldersActivity : ThemedActivity() {
    private val model: EmptyFoldersModel by viewModels()
    private val body by lazy {
        SharedEmptyFoldersBody(this, model.state.value, ::pickFolder, ::pickSystemFolder, model::remove, model::markers,
            ::confirmRun, model::stop) { startActivity(Intent(this, MainActivity::class.java).putExtra("music.navigate.tab", app.iso.gk.R.id.recycleBinNavItem)) }
    }
    private val appFolder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")?.let(model::folder)
    }
    private val systemFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) ScanTransferGuard.treePath(uri)?.let(model::folder) ?: model.reportError("Choose a folder on this device's storage")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EmptyFoldersLayout(
                header = { SharedToolPageHeader(this, "Empty folders", ::finish) {} },
                content = { body.RenderContent(it) },
                modifier = sharedPageBackground(this),
            )
        }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { model.state.collect(body::render) } }
    }

    private fun pickFolder() {
        appFolder.launch(Intent(this, SourceFolderPickerActivity::class.java).putExtra("app.iso.gk.SOURCE_PICKER", true).putExtra("app.iso.gk.START_ALBUMS_TAB", true))
    }

    private fun pickSystemFolder() = systemFolder.launch(null)

    /** A scan runs at once; moving folders to the Recycle Bin asks first. */
    private fun confirmRun(recycle: Boolean) {
        if (!recycle) return model.run(false)
        val count = model.state.value.plan?.folders?.size ?: 0
        showSharedConfirmation(this, "Move $count folders to Recycle Bin?", "Empty folders and their markers can be restored from the Recycle Bin.", "Move") { model.run(true) }
    }
}
