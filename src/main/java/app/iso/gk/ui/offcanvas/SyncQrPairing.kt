package app.iso.gk.ui.offcanvas

import java.security.SecureRandom

internal object SyncQrPairing {
    private val random = SecureRandom()

    /** A fresh six-digit pairing code. */
    fun randomCode(): String = "%06d".format(random.nextInt(1_000_000))
}
