package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher

/** The single worker that runs recycle, restore and permanent deletes. */
object DeleteExecution {
    val dispatcher: CoroutineDispatcher get() = SharedAppWorkers.deletes
}
