package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher

/** The single worker that runs moves and copies, one file operation at a time. */
object TransferExecution {
    val dispatcher: CoroutineDispatcher get() = SharedAppWorkers.transfers
}
