package app.iso.gk.main

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.io.File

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
}
