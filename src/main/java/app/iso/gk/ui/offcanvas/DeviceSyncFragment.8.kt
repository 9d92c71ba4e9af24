package app.iso.gk.ui.offcanvas

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFolders
import app.iso.gk.sync.SyncPairing
import app.iso.gk.sync.SyncPlatform
import app.iso.gk.sync.SyncTransport
import app.obvoto.shared.screens.SyncDeviceIdentity
import app.obvoto.shared.screens.SyncIdentityBadge
import app.obvoto.shared.screens.SyncPage
import app.obvoto.shared.screens.syncDeviceIdentityBadges
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Device-sync off-canvas pane.
 */
class DeviceSyncFragment : Fragment() {

    private var menu: GroupedMenuUi? = null

    private fun selectRoute(route: String) {
        // An unknown route yields null and is ignored.
        SyncPage.fromRoute(route)?.let { selectSyncPage(it) }
    }

    // The view may not exist yet when state observers fire.
    private fun renderIfAttached() {
        if (isAdded && menu != null) {
            render()
        }
    }

    private fun editCloudFolder(peer: Pair<String, *>, draft: SyncFolders.Folder, cloudHere: Boolean) {
        safely {
            openCloudEditor(peer.first, draft, cloudHere)
        }
    }

    private fun deviceIcon(m: GroupedMenuUi, platform: String): ImageView = ImageView(requireContext()).apply {
        val color = MaterialColors.getColor(m.column, R.attr.colorPrimary)
        // Platform names are normalized before matching. Any unrecognised platform, including the
        // default "unknown", gets the generic phone icon.
        setImageResource(
            when (SyncPlatform.normalized(platform)) {
                "android" -> R.drawable.ic_platform_android
                "ios" -> R.drawable.ic_platform_apple
                "macos" -> R.drawable.ic_platform_mac
                "windows" -> R.drawable.ic_platform_windows
                else -> R.drawable.ic_scan_phone
            }
        )
        // The label is built from the raw platform string, not the normalized one.
        contentDescription = SyncPlatform.label(platform)
        imageTintList = ColorStateList.valueOf(color)
        setPadding(m.dp(8), m.dp(8), m.dp(8), m.dp(8))
        background = GradientDrawable().apply {
            cornerRadius = m.dp(14).toFloat()
            // An alpha of 30 out of 255 (about 12%) gives a faint tint of the same primary colour
            // behind the icon.
            setColor(ColorUtils.setAlphaComponent(color, 30))
        }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The second badge flag is always false, and its colour is Unspecified.
     */
    private fun deviceBadges(secureFolder: Boolean, devApp: Boolean): List<SyncIdentityBadge> =
        syncDeviceIdentityBadges(
            secureFolder,
            false,
            devApp,
            Color(requireContext().getColor(R.color.sync_secure_profile_gold)),
            Color.Unspecified,
            Color(requireContext().getColor(R.color.sync_dev_profile_red)),
        )

    private fun deviceIdentity(name: String, detail: String, secureFolder: Boolean, devApp: Boolean): View {
        val context = requireContext()
        // Unattached text views supply the platform text appearance for the Compose styles.
        val titleProbe = TextView(context).apply { textSize = 18f }
        val detailProbe = TextView(context).apply { textSize = 12f }
        val badges = deviceBadges(secureFolder, devApp)
        return ComposeView(context).apply {
            tag = "sync.shared.identity"
            // Each composition is disposed when the view leaves the window or its pool, so a
            // re-attached view composes again from the captured values.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                fun style(view: TextView): TextStyle = TextStyle(
                    color = Color(view.currentTextColor),
                    fontFamily = FontFamily(view.typeface),
                    fontSize = with(density) { view.textSize.toSp() },
                )
                SyncDeviceIdentity(
                    name,
                    detail,
                    style(titleProbe),
                    style(detailProbe),
                    badges = badges,
                    spacing = 0.dp,
                )
            }
        }
    }

    private fun deviceRow(
        m: GroupedMenuUi,
        name: String,
        detail: String,
        platform: String = "unknown",
        secureFolder: Boolean = false,
        devApp: Boolean = false,
        beforeRefresh: @Composable () -> Unit = {},
        rename: (() -> Unit)? = null,
    ): DeviceConnectionRow {
        val row = DeviceConnectionRow(requireContext())

        fun refreshConnection() {
            gate {
                // With no connection, only a dialog is shown, and the sync service is neither
                // started nor refreshed.
                if (!connectionAvailable()) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("Connect ${SyncTransport.mode(requireContext()).label}")
                        .setMessage("Connect both devices using the selected mode, then press Refresh again.")
                        .setPositiveButton("OK", null)
                        .show()
                } else {
                    // Both status texts are set before the refresh starts, so the row and the
                    // pairing state show progress right away.
                    row.feedback.value = "Connecting\u2026 Checking the paired device"
                    SyncPairing.availability.value = "Checking connection\u2026"
                    // Start the sync service before refreshing so discovery is running.
                    DeviceSync.start(requireContext())
                    SyncPairing.refresh(requireContext(), true)
                }
            }
        }

        // Only vertical padding is set; the row spans the full width.
        row.setPadding(0, m.dp(12), 0, m.dp(12))
        val icon = deviceIcon(m, platform)
        // The title is 16sp here, smaller than the 18sp used by deviceIdentity. Detail text is
        // 12sp in both.
        val titleProbe = TextView(requireContext()).apply { textSize = 16f }
        val badges = deviceBadges(secureFolder, devApp)
        val accent = Color(MaterialColors.getColor(m.column, R.attr.colorPrimary))
        val detailProbe = TextView(requireContext()).apply { textSize = 12f }
        val content = ComposeView(row.context).apply {
            // Each composition is disposed when the row leaves the window or its pool, so a
            // re-attached row composes again from the captured values.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                val density = LocalDensity.current
                fun style(view: TextView): TextStyle = TextStyle(
                    color = Color(view.currentTextColor),
                    fontFamily = FontFamily(view.typeface),
                    fontSize = with(density) { view.textSize.toSp() },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AndroidView(factory = { icon })
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable(enabled = rename != null) { rename?.invoke() }
                            .padding(horizontal = 12.dp)
                    ) {
                        SyncDeviceIdentity(
                            name,
                            detail,
                            style(titleProbe),
                            style(detailProbe),
                            badges = badges,
                            spacing = 0.dp,
                        )
                        // Feedback is read inside the composition, so the status line below the
                        // identity follows this value. A null or empty value hides the line.
                        val feedback = row.feedback.value
                        if (!feedback.isNullOrEmpty()) {
                            BasicText(feedback, style = style(detailProbe).copy(color = accent))
                        }
                    }
                    // The caller's extra content goes between the identity column and the Refresh
                    // action.
                    beforeRefresh()
                    BasicText(
                        "Refresh",
                        Modifier
                            .clickable { refreshConnection() }
                            .padding(8.dp),
                        style = style(detailProbe).copy(color = accent),
                    )
                }
            }
        }
        row.addView(
            content,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        return row
    }

    companion object
}
