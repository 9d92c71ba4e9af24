package app.iso.gk.sync

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.Tag
import android.nfc.cardemulation.HostApduService
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.io.IOException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.xmlpull.v1.XmlPullParser

/**
 * Stand-in for the NFC hardware between two phones held together (a device): the reader copy's IsoDep
 * tag hands each APDU to [exchange], which the test points at the other copy's [card], and returns its
 * answer. There, as Android's NFC stack does, the APDU goes to the app's HCE service that the manifest
 * registers for the SELECTed AID.
 */
@Implements(IsoDep::class)
class NfcTagStandIn : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = exchange(data)

    companion object {
        @Volatile var exchange: (ByteArray) -> ByteArray = { throw IOException("Tag was lost") }

        /** The tag Android hands to the activity that filters for IsoDep (tech 3). */
        fun tag(): Tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java, Long::class.javaPrimitiveType)
            .invoke(null, byteArrayOf(4, 1, 2, 3), intArrayOf(3), arrayOf(Bundle()), 0L) as Tag

        private var service: HostApduService? = null

        /** In the card copy: the HCE service answers one APDU (hex in, hex out). */
        @JvmStatic
        fun card(apdu: String): String {
            val command = apdu.hexToByteArray()
            if (command.take(4) == listOf<Byte>(0, 0xA4.toByte(), 4, 0)) service = registered(command.drop(5).toByteArray().toHexString().uppercase())
            return (service ?: throw IOException("No service for this AID")).processCommandApdu(command, null).toHexString()
        }

        private fun registered(aid: String): HostApduService? {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.queryIntentServices(Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA)
                .map { it.serviceInfo }.firstOrNull { info ->
                    info.permission == "android.permission.BIND_NFC_SERVICE" && info.loadXmlMetaData(app.packageManager, HostApduService.SERVICE_META_DATA)?.let { xml ->
                        generateSequence { xml.next().takeIf { it != XmlPullParser.END_DOCUMENT } }
                            .any { it == XmlPullParser.START_TAG && xml.name == "aid-filter" && xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name") == aid }
                    } == true
                } ?: return null
            @Suppress("UNCHECKED_CAST")
            return Robolectric.buildService(Class.forName(info.name) as Class<HostApduService>).create().get()
        }
    }
}
