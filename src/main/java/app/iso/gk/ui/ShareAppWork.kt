package app.iso.gk.ui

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
