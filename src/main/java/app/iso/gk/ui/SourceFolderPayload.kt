/*
 * Builds the folder payload by passing the activity as the Context.
 */
package app.iso.gk.ui

import android.net.Uri
import app.iso.gk.sync.QuickSend

internal suspend fun sourceFolderPayload(activity: QuickSendActivity, tree: Uri): QuickSend.Payload =
    quickShareAndroidFolder(activity, tree)
