/*
 * Pending-operation error whose message reports pending restore or purge recovery, depending on
 * restore.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.R

class RecycleExitPendingException(
    c: Context,
    restore: Boolean,
    cause: Exception
) : RecycleOperationPendingException(
    c.getString(
        if (restore) R.string.recycle_restore_recovery_pending
        else R.string.recycle_purge_recovery_pending
    ),
    cause
)
