/*
 * Reads a handoff string from another phone over NFC and passes it to QuickTapNfc.receive. Pairing
 * is paused in onCreate and resumed in onDestroy. A read starts on window focus, on a new intent,
 * or from the retry button. The blocking exchange runs on a single background thread, and its
 * result returns to the UI thread. The reading and consumed flags stop overlapping reads and stop
 * one intent from being delivered twice.
 */
package app.iso.gk.ui

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.sync.SyncNfcProtocol
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.iso.gk.utils.AppLock
import java.util.concurrent.Executors

/** Reads a obvoTo handoff from another phone over NFC (IsoDep). It never uses Android Beam. */
class NfcTapActivity : ThemedActivity() {
    private lateinit var status: TextView
    /**
     * One thread keeps the blocking IsoDep exchange off the main thread; onDestroy shuts it down.
     */
    private val reader = Executors.newSingleThreadExecutor()
    private var reading = false
    /**
     * Set once a handoff is delivered, so regaining focus does not re-read the same intent;
     * onNewIntent and the retry button clear it.
     */
    private var consumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QuickTapNfc.pausePairing(this)
        val nav = GroupedMenuUi(this)
        nav.header("NFC Quick Share") { finish() }
        status = TextView(this).apply {
            text = "Hold the phones together to read the obvoTo tap."
            textSize = 16f
            setPadding(nav.dp(8), nav.dp(16), nav.dp(8), nav.dp(16))
        }
        nav.column.addView(status)
        nav.navigationButton("Try tap again") {
            reading = false
            consumed = false
            readTap()
        }
        setContentView(nav.scroll)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) readTap() }
    private fun readTap() {
        if (reading || consumed || !AppLock.canAccess(this)) return
        val discoveredAction = intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
        if (!discoveredAction) { status.text = "Open obvoTo on both phones, then tap their backs together."; return }
        val tag = runCatching {
            // API 33 and later use the typed overload; any failure becomes a null tag.
            if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        }.getOrNull()
        // A missing tag, or one without IsoDep, shows a message and leaves reading false.
        val card = tag?.let { runCatching { IsoDep.get(it) }.getOrNull() } ?: run {
            status.text = "This tag does not provide a obvoTo handoff. Open obvoTo on the other phone and tap again."
            return
        }
        reading = true; status.text = "Reading obvoTo tap… Keep the phones together."
        reader.execute {
            val result = runCatching {
                // use closes the card even when connect or read throws, and every exception
                // becomes a failure result.
                card.use { it.timeout = 5_000; it.connect(); SyncNfcProtocol.read(it::transceive) }
            }
            runOnUiThread {
                // The activity may have closed while the read was running.
                if (isFinishing || isDestroyed) return@runOnUiThread
                reading = false
                result.onSuccess { handoff ->
                    if (!AppLock.canAccess(this)) return@onSuccess
                    consumed = true
                    status.text = "Tap received. Follow the confirmation to continue."
                    QuickTapNfc.receive(this, handoff)
                    // Only handoffs with this prefix close the screen.
                    if (handoff.startsWith("JGS2:")) finish()
                }
                result.onFailure { status.text = "Could not read a obvoTo handoff. Open obvoTo on the other phone, keep it unlocked, and tap again." }
            }
        }
    }
    /**
     * setIntent lets readTap see the new tag.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); consumed = false; if (hasWindowFocus()) readTap() }
    override fun onDestroy() { QuickTapNfc.resumePairing(this); reader.shutdownNow(); super.onDestroy() }
}
