/*
 * Runs one of two NFC pairing roles for the activity. receive() puts the adapter into reader mode
 * and pulls an invitation from the other phone through SyncNfcProtocol.read on a background
 * executor. invite() builds an invitation off the main thread, makes SyncNfcService the preferred
 * card emulation service and arms SyncNfcSession so that service can hand the invitation out for
 * 60 seconds. Each attempt captures generation, which only stop() increments, and results posted
 * back to the main looper are dropped once a later stop or restart has happened. close() calls
 * stop() and then shuts down the executor.
 */
package app.iso.gk.sync

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Session-bound NFC invitation exchange. The other phone must still accept the same verification code. */
internal class SyncNfcPairing(
    private val activity: Activity,
    private val status: (String) -> Unit,
    private val received: (String) -> Unit,
) {
    /**
     * Reader and executor results are posted here so status, received and the state fields change
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so tag reads and invitation building run one at a time.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Null on devices without NFC; supported checks for this, so the later adapter!! only runs
     * after that check passes.
     */
    private val adapter = NfcAdapter.getDefaultAdapter(activity)
    /**
     * Owner key for SyncNfcSession, so clear(id) in stop() only wipes a session this instance
     * armed.
     */
    private val id = UUID.randomUUID().toString()
    /**
     * Claimed with compareAndSet in the reader callback, so further tag discoveries are ignored
     * while one read is in flight.
     */
    private val reading = AtomicBoolean(false)
    private val service = ComponentName(activity, SyncNfcService::class.java)
    @Volatile private var generation = 0
    /**
     * True only after setPreferredService returned true, so stop() unsets the preferred service
     * only in that case.
     */
    private var preferred = false

    @Volatile
    var active = false
        private set
    @Volatile
    var cloud = false
        private set

    val supported: Boolean
        get() = adapter != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
    val enabled: Boolean
        get() = adapter?.isEnabled == true

    fun settings() {
        runCatching { activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
            .onFailure { status("Open Android Settings to enable NFC.") }
    }

    /**
     * An early return while active means a running Cloud invitation is not replaced; invite()
     * instead calls stop() first.
     */
    fun receive() {
        if (active) return
        if (!supported) return status("NFC pairing is unavailable here. Use Code instead.")
        if (!enabled) return status("Turn on NFC on both phones, then return here.")
        QuickTapNfc.pausePairing(activity)
        active = true
        cloud = false
        reading.set(false)
        status("Waiting for Cloud. On the other phone choose Cloud, then touch the backs of the phones together. Both phones must accept the matching code.")
        val attempt = generation
        runCatching {
            adapter!!.enableReaderMode(activity, { tag ->
                if (active && !cloud && attempt == generation && reading.compareAndSet(false, true)) {
                    // If the executor has been shut down by close(), execute fails and reading is
                    // cleared so it is not left claimed.
                    runCatching {
                        io.execute {
                            try {
                                // A tag without ISO-DEP yields null and becomes an error; use
                                // closes the connection once read returns or throws.
                                val payload = IsoDep.get(tag)?.use { dep ->
                                    dep.timeout = 5000
                                    dep.connect()
                                    SyncNfcProtocol.read { dep.transceive(it) }
                                } ?: error("This device cannot exchange pairing invitations")
                                main.post {
                                    if (attempt == generation && active) {
                                        // stop() runs before received, so reader mode is already
                                        // off and generation advanced when the caller gets the
                                        // validated invitation.
                                        stop()
                                        status("Invitation received. Compare the code and accept on both phones.")
                                        received(payload)
                                    }
                                }
                            } catch (error: Throwable) {
                                main.post {
                                    if (attempt == generation && active) {
                                        // Reader mode stays on after a failed read, and clearing
                                        // reading lets the next touch try again with the message
                                        // from read shown.
                                        reading.set(false)
                                        status(error.message ?: "Tap interrupted. Hold the backs together and try again.")
                                    }
                                }
                            }
                        }
                    }.onFailure { reading.set(false) }
                }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        }.onFailure {
            // enableReaderMode threw, so stop() rolls back active and resumes QuickTapNfc.
            stop()
            status("Android could not enable NFC for this profile. Use Code instead.")
        }
    }

    fun invite() {
        // Falls back to receive(), which reports why NFC cannot be used.
        if (!supported || !enabled) return receive()
        stop()
        QuickTapNfc.pausePairing(activity)
        active = true
        cloud = true
        val attempt = generation
        status("Preparing Cloud invitation…")
        io.execute {
            try {
                val payload = DeviceSync.invitation(activity.applicationContext)
                SyncPairing.copied(activity.applicationContext)
                main.post {
                    if (attempt != generation || !active) return@post
                    // Both a false return and an exception count as failure through
                    // getOrDefault(false).
                    if (!runCatching { CardEmulation.getInstance(adapter).setPreferredService(activity, service) }.getOrDefault(false)) {
                        stop()
                        status("Android did not enable NFC sharing for this profile. Use Code instead.")
                        return@post
                    }
                    preferred = true
                    // Armed without onSelected or isCurrent, so SyncNfcSession.bytes depends only
                    // on its own 60-second expiry.
                    SyncNfcSession.arm(id, payload)
                    status("Cloud ready for 60 seconds. Touch phone backs together. Pairing still requires Accept on both phones.")
                    // Ends the window after 60 seconds; if a later attempt or stop has advanced
                    // generation, this does nothing.
                    main.postDelayed({ if (attempt == generation && active) { stop(); status("NFC invitation expired. Choose Cloud to try again.") } }, 60_000)
                }
            } catch (error: Throwable) {
                main.post { if (attempt == generation) { stop(); status(error.message ?: "Could not prepare NFC pairing") } }
            }
        }
    }

    fun stop() {
        // Advancing generation makes every pending posted callback and reader callback of the
        // earlier attempt a no-op.
        generation += 1
        active = false
        cloud = false
        reading.set(false)
        SyncNfcSession.clear(id)
        // Failures while disabling are ignored so the rest of the teardown still runs.
        runCatching { adapter?.disableReaderMode(activity) }
        if (preferred) {
            runCatching { CardEmulation.getInstance(adapter).unsetPreferredService(activity) }
            preferred = false
        }
        QuickTapNfc.resumePairing(activity)
    }

    fun close() {
        stop()
        io.shutdownNow()
    }
}
