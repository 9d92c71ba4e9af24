/*
 * Opens Android settings for this app, trying the open-by-default screen first and the app details
 * screen second.
 */
package app.iso.gk.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object DefaultViewerSettings {
    fun intents(context: Context): List<Intent> {
        val packageUri = Uri.parse("package:" + context.packageName)
        return buildList {
            // That settings action exists only from API 31.
            if (Build.VERSION.SDK_INT >= 31) add(Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, packageUri))
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        }
    }

    fun open(context: Context) {
        // A missing activity or a refused launch moves on to the next intent; the message appears
        // only when none opened.
        for (intent in intents(context)) try {
            context.startActivity(intent)
            return
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
        context.showMessage("Android app settings are unavailable on this device")
    }
}
