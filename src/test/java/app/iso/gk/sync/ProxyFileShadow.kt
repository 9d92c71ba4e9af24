package app.iso.gk.sync

import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

/**
 * Proxy file descriptors (StorageManager.openProxyFileDescriptor, which StreamMediaProvider hands out) are
 * served by a FUSE mount on a device, which Robolectric lacks: here the descriptor is a file filled through
 * the callback's reads, as a reader sees it, and the callback is released once it is filled.
 */
@Implements(StorageManager::class)
class ProxyFileShadow : ShadowStorageManager() {
    @Implementation
    fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
        val file = File.createTempFile("proxy", null).apply { deleteOnExit() }
        val size = callback.onGetSize()
        val buffer = ByteArray(131_072)
        file.outputStream().use { out ->
            var at = 0L
            while (at < size) {
                val n = callback.onRead(at, minOf(buffer.size.toLong(), size - at).toInt(), buffer)
                out.write(buffer, 0, n)
                at += n
            }
        }
        handler.post { callback.onRelease() }
        return ParcelFileDescriptor.open(file, mode)
    }
}
