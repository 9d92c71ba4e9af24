package app.iso.gk.utils

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.QuickSend
import app.iso.gk.ui.QuickSendActivity

/** Builds the share intents: the app's own Quick Share screen first, the system sheet from there. */
object MediaSharing {
    /** A SEND (one item) or SEND_MULTIPLE intent that grants read access to every item. */
    fun intent(context: Context, items: List<MediaItemObj>): Intent =
        send(items.mapNotNull { it.uri }, null, items.mapNotNull { it.mimeType })

    /** Opens the share intent in Quick Share, which offers nearby devices and the system sheet. */
    fun quickShareIntent(context: Context, share: Intent): Intent =
        Intent(share).setClass(context, QuickSendActivity::class.java)

    /** The same files and text for other apps. */
    fun systemIntent(context: Context, payload: QuickSend.Payload): Intent =
        send(payload.uris, payload.text, payload.uris.mapNotNull { context.contentResolver.getType(it) })

    private fun send(uris: List<Uri>, text: String?, mimes: List<String>): Intent {
        val intent = if (uris.size > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        } else {
            Intent(Intent.ACTION_SEND).apply { uris.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, it) } }
        }
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        // One common type when all agree, the shared top-level type ("image/*") when only that
        // agrees, else any type.
        val kinds = mimes.distinct()
        intent.type = when {
            uris.isEmpty() -> "text/plain"
            kinds.size == 1 && mimes.size == uris.size -> kinds.first()
            kinds.map { it.substringBefore('/') }.distinct().size == 1 && mimes.size == uris.size ->
                kinds.first().substringBefore('/') + "/*"
            else -> "*/*"
        }
        if (uris.isNotEmpty()) {
            intent.clipData = ClipData.newRawUri(null, uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }
}
