package app.iso.gk.main

import android.os.Environment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The device's primary shared storage for every test (robolectric.properties names this shadow):
 * Robolectric lists no external storage dirs, so Environment.isExternalStorageManager(), which reads
 * the first, would throw.
 */
@Implements(className = "android.os.Environment\$UserEnvironment", isInAndroidSdk = false)
class PrimaryStorageShadow : ShadowEnvironment.ShadowUserEnvironment() {
    @Implementation
    public override fun getExternalDirs(): Array<File> =
        super.getExternalDirs().ifEmpty { arrayOf(Environment.getExternalStorageDirectory()) }
}
