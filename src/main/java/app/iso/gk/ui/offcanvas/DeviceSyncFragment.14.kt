package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.SyncPairing
import app.iso.gk.ui.DuplicateFolderPickerActivity
import app.iso.gk.utils.QrCodeUtils
import app.iso.gk.utils.showMessage
import app.obvoto.shared.screens.SyncManualInvitation
import app.obvoto.shared.screens.SyncPairingQrSection
import app.obvoto.shared.screens.SyncQrInvitation

class DeviceSyncFragment : Fragment() {
    private var invitation: String? = null
    private var invitationCreating = false
    /**
     * Result launchers must be registered during fragment construction, before it reaches STARTED,
     * so they are created as field initializers.
     */
    private val galleryQrPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> readQrFromGallery(uri) }
    private val picker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val bundle = result.data?.getBundleExtra(DuplicateFolderPickerActivity.EXTRA_RESULT)
        // A cancelled picker, or a result without the EXTRA_RESULT bundle, is ignored.
        if (result.resultCode == Activity.RESULT_OK && bundle != null) onFolderSelected(bundle)
    }

    @Composable
    private fun ManualPairingControls(code: String?, style: TextStyle) {
        code?.let {
            // The lambdas are keyed on the code, so a new invitation yields callbacks that copy or
            // share the current value, not a stale one.
            SyncManualInvitation(it, "Valid for 10 minutes. Copy this private invitation to the other device.", style, remember(this, it) {{ safely { copyPairingCode(it) } }}, remember(this, it) {{
                safely {
                    SyncPairing.copied(requireContext(), it)
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, it)
                    }, "Share pairing code"))
                }
            }})
        }
    }


    @Composable
    private fun QrPairingControls(style: TextStyle, showActions: Boolean) {
        // A local snapshot keeps the whole section rendering one invitation value during this
        // composition.
        val qrCode = invitation
        SyncPairingQrSection(
            mainActionLabel = if (invitationCreating) "Creating QR code…" else "Show QR code", galleryActionLabel = "Choose image", titleStyle = style, bodyStyle = style, qrActionEnabled = !invitationCreating,
            onCreateQr = remember(this) {{ safely { createInvitation(true) } }}, onScanQr = remember(this) {{ safely { openQrScanner() } }},
            onChooseImage = remember(this) {{ safely { galleryQrPicker.launch("image/*") } }}, onEnterManually = remember(this) {{ safely { showManualEntryDialog() } }},
            manualEntryEnabled = !invitationCreating, panelEnabled = true,
            isWide = showActions, mainActionIcon = { PairingIcon(R.drawable.ic_qr_code) }, scanActionIcon = { PairingIcon(R.drawable.ic_qr_code_scanner) },
            galleryActionIcon = { PairingIcon(R.drawable.ic_photo_library) },
        ) {
            qrCode?.let { value ->
                val mainQr = remember(value) { QrCodeUtils.generateQrBitmap(value, 600) }
                SyncQrInvitation(
                    mainQr?.asImageBitmap(),
                    getString(R.string.qr_pair_expiry),
                    style,
                    remember(this, mainQr, value) { {
                        safely { mainQr?.let { SyncPairing.copied(requireContext(), value); QrCodeUtils.shareQrCode(requireContext(), it, value) } }
                    }},
                    remember(this, value) {{ safely { copyPairingCode(value) } }},
                    remember(this) {{ invitation = null; render() }},
                )
            }
        }
    }

    @Composable
    private fun PairingIcon(iconRes: Int) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }

    private fun copyPairingCode(code: String) {
        SyncPairing.copied(requireContext(), code)
        val clip = ClipData.newPlainText("Private obvoTo invitation", code)
        // EXTRA_IS_SENSITIVE exists only from API 33, so older devices get an unmarked clip. On
        // newer ones the flag keeps the system clipboard preview from showing the invitation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        requireContext().getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        requireContext().showMessage("Pairing code copied to clipboard")
    }

    private fun pickFolder() = picker.launch(Intent(requireContext(), DuplicateFolderPickerActivity::class.java))

    companion object { }
}
