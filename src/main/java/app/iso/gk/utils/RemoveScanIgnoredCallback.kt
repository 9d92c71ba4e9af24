/*
 * No-op cancellation handler passed to resume when a scan is removed.
 */
package app.iso.gk.utils

import kotlin.coroutines.CoroutineContext

internal val RemoveScanIgnoredCallback:(Throwable,Unit,CoroutineContext)->Unit={_,_,_->}
