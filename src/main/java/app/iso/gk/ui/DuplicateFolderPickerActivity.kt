/*
 * Hosts the folder choice for duplicate scans. With a positive automationScanId, the activity
 * relaunches itself for a result. That inner instance lacks the id, so it opens the albums
 * destination sheet. The folder picked there retargets the automation scan, or the scan is
 * cancelled. Without an id, the activity just shows the sheet.
 */
package app.iso.gk.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.iso.gk.ui.edit.AlbumsDestinationSheet
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.DuplicateScanSession
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

@AndroidEntryPoint(AppCompatActivity::class)
class DuplicateFolderPickerActivity : Hilt_DuplicateFolderPickerActivity() {
    private val picker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val automationScanId = intent.getLongExtra("automationScanId", -1L)
        // The chosen folder comes from the result's data Uri, falling back to a file Uri built
        // from the SOURCE_PATH extra.
        val pickedPath = result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
        val pickedUri = result.data?.data
            ?: pickedPath?.let { Uri.fromFile(File(it)) }
        if (result.resultCode == RESULT_OK && pickedUri != null) {
            // A null from retargeting means the scan could not start, so it is cancelled and a
            // message is reported.
            if (DuplicateScanSession.retargetAutomation(application, automationScanId, pickedUri) == null) {
                DuplicateScanSession.cancelAutomation(automationScanId)
                DuplicateScanCompletion.success(
                    "Could not start this scan. Check that duplicate scanning is enabled.",
                    "Automation",
                )
            }
        } else {
            DuplicateScanSession.cancelAutomation(automationScanId)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.putExtra("app.iso.gk.SOURCE_PICKER", true)
        val automationScanId = intent.getLongExtra("automationScanId", -1L)
        if (automationScanId > 0L) {
            // The savedInstanceState check stops a recreated activity from launching a second
            // picker.
            if (savedInstanceState == null) {
                picker.launch(Intent(this, DuplicateFolderPickerActivity::class.java))
            }
            return
        }
        if (savedInstanceState == null) {
            AlbumsDestinationSheet.open(supportFragmentManager)
        }
    }
}
