package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.AppLock
import app.obvoto.shared.screens.SyncPage
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Tap to Share: while an activity of the app is in front and shows one local file, that file is
 * offered over NFC host card emulation; a tap read by the other phone starts the transfer. NFC
 * pairing and the tap reader pause the offer while they use NFC, and [receive] takes what a tap
 * read here.
 */
object QuickTapNfc : Application.ActivityLifecycleCallbacks {
    private const val KEY = "quickTapNfc"
    private lateinit var application: Application
    private var foreground = WeakReference<Activity>(null)
    private val pausedBy = mutableSetOf<Int>()
    private val owner = UUID.randomUUID().toString()
    private var armed: Uri? = null
    private var publisher: QuickTapTransfer.Publisher? = null
    private var preferred: WeakReference<Activity>? = null
    private val main = Handler(Looper.getMainLooper())

    fun install(app: Application) {
        application = app
        app.registerActivityLifecycleCallbacks(this)
    }

    fun supported(c: Context): Boolean =
        NfcAdapter.getDefaultAdapter(c) != null &&
            c.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    fun enabled(c: Context): Boolean =
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(c: Context, on: Boolean) {
        c.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
        foreground.get()?.let(::changed) ?: disarm()
    }

    /** The file a screen without its own source offers: the document it was opened to view. */
    fun paneSource(activity: Activity): Uri? =
        activity.intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.takeIf { it.scheme in setOf("content", "file") }

    /** Keeps the NFC offer free while [activity] uses NFC for pairing or reading a tap. */
    fun pausePairing(activity: Activity) {
        pausedBy += System.identityHashCode(activity)
        disarm()
    }

    fun resumePairing(activity: Activity) {
        pausedBy -= System.identityHashCode(activity)
        foreground.get()?.let(::changed)
    }

    /** Offers the file [activity] now shows, or withdraws the offer when it shows none. */
    fun changed(activity: Activity) {
        if (foreground.get() !== activity) return
        val source = if (pausedBy.isEmpty() && enabled(activity) && supported(activity))
            (activity as? ThemedActivity)?.quickTapSource() else null
        if (source == null) return disarm()
        if (source == armed && preferred?.get() === activity) return
        disarm()
        val offer = runCatching { QuickTapTransfer.publisher(activity, source) }
            .onFailure { SyncDiagnostics.event("quick_tap.offer_unavailable", error = it) }.getOrNull() ?: return
        val service = ComponentName(activity, SyncNfcService::class.java)
        if (!runCatching { CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(activity)).setPreferredService(activity, service) }.getOrDefault(false)) {
            offer.close()
            return
        }
        preferred = WeakReference(activity)
        armed = source
        publisher = offer
        // The reader takes the offer once; the session window is shorter than the offer, so the
        // offer is renewed while the same file stays on screen.
        SyncNfcSession.arm(owner, offer.code, onSelected = offer::selected, isCurrent = { publisher === offer && !offer.wasSelected })
        main.postDelayed({ if (publisher === offer && !offer.wasSelected) { armed = null; foreground.get()?.let(::changed) } }, 55_000)
    }

    /**
     * Takes what another phone's tap handed over: a file offer is received after the user accepts
     * it; a pairing invitation opens the device sync screen with it.
     */
    fun receive(activity: Activity, text: String) {
        when {
            text.startsWith(QuickTapProtocol.PREFIX) -> {
                val offer = QuickTapProtocol.decode(text)
                QuickTapTransfer.receive(activity, offer) { device, name, answer ->
                    val consent = QuickTapConsent({ AppLock.canAccess(activity) && !activity.isFinishing }, answer)
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("Receive $name?")
                        .setMessage("$device wants to send $name by NFC Quick Share.")
                        .setNegativeButton("Decline") { _, _ -> consent.decide(false) }
                        .setPositiveButton("Receive") { _, _ -> consent.decide(true) }
                        .setOnCancelListener { consent.decide(false) }
                        .show()
                }
            }
            text.startsWith("JGS2:") -> activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .putExtra("showDeviceSync", true).putExtra("sync.page", SyncPage.DEVICES.route).putExtra("sync.nfcCode", text)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            else -> throw IllegalArgumentException("This tap is not a obvoTo handoff")
        }
    }

    private fun disarm() {
        armed = null
        // An offer the reader already took stays open for its transfer, which closes it.
        publisher?.takeIf { !it.wasSelected }?.close()
        publisher = null
        SyncNfcSession.clear(owner)
        preferred?.get()?.let { activity ->
            runCatching { CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(activity)).unsetPreferredService(activity) }
        }
        preferred = null
    }

    override fun onActivityResumed(activity: Activity) { foreground = WeakReference(activity); changed(activity) }
    override fun onActivityPaused(activity: Activity) {
        if (foreground.get() === activity) { foreground.clear(); disarm() }
    }
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) { pausedBy -= System.identityHashCode(activity) }
}
