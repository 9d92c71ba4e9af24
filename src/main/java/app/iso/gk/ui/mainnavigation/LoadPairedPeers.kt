/*
 * Initializes device sync and then reads the paired-device records as JSON objects, all on the IO
 * dispatcher.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.sync.DeviceSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loadPairedPeers(context: Context): List<JSONObject> = withContext(Dispatchers.IO) {
    DeviceSync.init(context)
    DeviceSync.store.pairedDevices()
}
