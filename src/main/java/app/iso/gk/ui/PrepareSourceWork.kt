/*
 * Adapts a parameterless suspending payload producer to a block that takes a scope, which it
 * ignores.
 */
package app.iso.gk.ui

import app.iso.gk.sync.QuickSend
import kotlinx.coroutines.CoroutineScope

private class PrepareSourceWork(
    private val work: suspend () -> QuickSend.Payload,
) : suspend (CoroutineScope) -> QuickSend.Payload {
    override suspend operator fun invoke(scope: CoroutineScope): QuickSend.Payload = work()
}
