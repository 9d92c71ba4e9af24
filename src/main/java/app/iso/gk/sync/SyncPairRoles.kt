/*
 * Checks that both pairing devices computed the same role and derives the local cloud flag:
 * joiners copy the scanner's value, others invert it.
 */
package app.iso.gk.sync

object SyncPairRoles {
    fun requireAgreement(expected: Boolean, actual: Boolean) {
        check(expected == actual) {
            "Pairing roles differ. Update both apps and create a new QR code."
        }
    }

    fun localCloud(scannerCloud: Boolean, joining: Boolean): Boolean =
        if (joining) scannerCloud else !scannerCloud
}
