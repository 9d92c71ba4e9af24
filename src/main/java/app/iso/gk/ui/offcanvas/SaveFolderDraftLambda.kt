/*
 * Holds the arguments for DeviceSyncFragment.saveFolderDraftLambda2 and passes them through
 * unchanged each time it is invoked. The draft is a mutable reference holder that callers can
 * share.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncFolders
import kotlin.jvm.internal.Ref

class SaveFolderDraftLambda(
    private val flag: Boolean,
    private val context: Context,
    private val peerId: String,
    private val folder: SyncFolders.Folder,
    private val draft: Ref.ObjectRef<*>
) : () -> Any {
    override fun invoke(): Any = DeviceSyncFragment.saveFolderDraftLambda2(flag, context, peerId, folder, draft)
}
