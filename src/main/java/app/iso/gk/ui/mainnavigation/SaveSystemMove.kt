/*
 * Saves a system-move selection through SystemMoveDraft on the IO dispatcher and returns the
 * resulting string.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.SystemMoveDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSystemMove(
    context: Context?,
    selection: SystemMoveDraft.Selection
): String = withContext(Dispatchers.IO) {
    SystemMoveDraft.save(context!!, selection)
}
