/*
 * Pairing choices: available always returns CODE, plus QR or NFC when flagged, in declaration
 * order.
 */
package app.obvoto.shared.screens

enum class SyncPairingMethod(val label: String) {
    CODE("Code"),
    QR("QR Code"),
    NFC("NFC");

    companion object {
        fun available(qr: Boolean, nfc: Boolean = false) =
            entries.filter { it == CODE || (it == QR && qr) || (it == NFC && nfc) }
    }
}
