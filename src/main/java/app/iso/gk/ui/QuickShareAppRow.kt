package app.iso.gk.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.iso.gk.sync.QuickSend

private class ShareAppWork(
    private val activity: QuickSendActivity,
    private val app: ShareableAndroidApp,
) : suspend () -> QuickSend.Payload {
    /**
     * Builds the payload for this app only when invoked, not when constructed.
     */
    override suspend operator fun invoke(): QuickSend.Payload = quickShareAndroidApp(activity, app)
}

/** Choosing an app closes the list and prepares its APKs. */
internal class ShareAppAction(
    private val activity: QuickSendActivity,
    private val app: ShareableAndroidApp,
) : () -> Unit {
    override fun invoke() {
        activity.appChoices = null
        activity.prepareSource(ShareAppWork(activity, app))
    }
}

/** One installed app in the "Share to app" list: choosing it runs [ShareAppAction]. */
@Composable
internal fun QuickShareAppRow(app: ShareableAndroidApp, activity: QuickSendActivity) {
    ListItem(
        headlineContent = { Text(app.label) },
        supportingContent = { Text(app.packageName) },
        modifier = Modifier.clickable(onClick = ShareAppAction(activity, app)),
    )
}
