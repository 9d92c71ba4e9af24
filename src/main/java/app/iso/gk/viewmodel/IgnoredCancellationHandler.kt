/*
 * Handler taking a throwable, unit and context that does nothing.
 */
package app.iso.gk.viewmodel

import kotlin.coroutines.CoroutineContext

 internal val ignoredCancellationHandler: (Throwable, Unit, CoroutineContext) -> Unit = { _, _, _ -> }
