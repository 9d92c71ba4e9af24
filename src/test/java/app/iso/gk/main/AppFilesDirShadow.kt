package app.iso.gk.main

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.io.File
import java.util.concurrent.Executor

/**
 * The app's own external files folder for every test (robolectric.properties names this shadow):
 * Android gives Android/data/<app id>/files, Robolectric Android/data/<app id>, so the recycle bin
 * (getExternalFilesDir()/.obvoTo) lay outside RecyclePathPolicy's roots and nothing in it counted
 * as recycled.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class AppFilesDirShadow : ShadowContextImpl() {
    @Implementation
    public override fun getExternalFilesDir(type: String?): File? =
        super.getExternalFilesDir(null)?.let { File(it, listOfNotNull("files", type).joinToString("/")) }?.also { it.mkdirs() }

    /**
     * Robolectric has no bindIsolatedService (API 29; it shadows only bindService): the service is
     * created and connected here, as Android does in a process of its own (the document viewer's
     * renderer). Its messages cross as between processes: the service gets its own copy of each file
     * descriptor a message carries, made as it is sent.
     */
    @Implementation
    protected fun bindIsolatedService(service: Intent, flags: Int, instance: String, executor: Executor, connection: ServiceConnection): Boolean {
        isolated += connection
        executor.execute {
            val type = Class.forName(service.component!!.className).asSubclass(Service::class.java)
            val remote = Messenger(Robolectric.buildService(type, service).create().get().onBind(service))
            val boundary = object : Handler(Looper.getMainLooper()) {
                override fun sendMessageAtTime(message: Message, at: Long): Boolean {
                    val copy = Message.obtain(message)
                    copy.data.keySet().forEach { key -> (copy.data.get(key) as? ParcelFileDescriptor)?.let { copy.data.putParcelable(key, it.dup()) } }
                    remote.send(copy)
                    return true
                }
            }
            connection.onServiceConnected(service.component, Messenger(boundary).binder)
        }
        return true
    }

    private val isolated = mutableSetOf<ServiceConnection>()

    /** Unbinding an isolated service calls back nothing, as on Android (Robolectric's unbind reports a disconnect). */
    @Implementation
    override fun unbindService(connection: ServiceConnection) {
        if (!isolated.remove(connection)) super.unbindService(connection)
    }
}
