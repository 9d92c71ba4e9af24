/*
 * Resolves the app's edit, share and sync folders under one root. The root is the legacy Downloads
 * folder while it exists and relocation is not recorded; otherwise it is the destination folder on
 * external storage. initialize loads the relocation flag from preferences and rootReady sets it,
 * so lookups before initialize still prefer an existing legacy root.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Environment
import java.io.File

object ObvoToStorage {

    const val EDITS_RELATIVE_PATH = "obvoTo/obvoTo Edits"
    const val SHARE_RELATIVE_PATH = "obvoTo/obvoTo Share"
    const val SYNC_RELATIVE_PATH = "obvoTo/obvoTo Sync"

    /**
     * Volatile so a flag set on one thread is seen by folder lookups on others.
     */
    @Volatile
    private var relocated = false

    fun initialize(c: Context) {
        relocated = c.getSharedPreferences("storage_layout", Context.MODE_PRIVATE)
            .getBoolean("root_complete", false)
    }

    internal fun rootReady() {
        relocated = true
    }

    fun shareFolder(): File = File(root(), "obvoTo Share")

    @Suppress("DEPRECATION")
    fun legacyRoot(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "obvoTo")

    fun destinationRoot(): File = File(Environment.getExternalStorageDirectory(), "obvoTo")

    /**
     * For example, not relocated with Downloads/obvoTo present gives the legacy root; if that
     * folder is absent, the destination root.
     */
    private fun root(): File = if (relocated || !legacyRoot().exists()) destinationRoot() else legacyRoot()

    fun editsFolder(): File = File(root(), "obvoTo Edits")

    fun syncFolder(): File = File(root(), "obvoTo Sync")

}
