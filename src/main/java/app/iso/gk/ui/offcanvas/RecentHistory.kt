/*
 * Forwards the limit to SyncFileHistory.recent and returns its file traces unchanged.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncFileTrace

internal suspend fun recentHistory(context: Context, limit: Int): List<SyncFileTrace> = SyncFileHistory.recent(context, limit)
