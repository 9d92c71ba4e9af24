package app.iso.gk.sync

import java.security.MessageDigest

/** The code both paired devices show, so a person can compare them to confirm the pairing key. */
object SyncEncryptionIdentity {
    fun verificationCode(key: ByteArray, localDeviceId: String, remoteDeviceId: String): String =
        SyncEncryptionFingerprint.code(key, localDeviceId, remoteDeviceId) {
            MessageDigest.getInstance("SHA-256").digest(it)
        }
}
