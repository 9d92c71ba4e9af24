/*
 * Discards history restart batches for the given requests, then resumes the waiting coroutine.
 */
package app.iso.gk.utils

import android.app.Application
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Ids are collected into a set; a non-null error is rethrown into the continuation.
 */
internal class RerunDiscardTask(private val app:Application,private val batches:List<DuplicateScanSession.Request>,private val continuation:CancellableContinuation<Unit>):()->Unit{override fun invoke(){DuplicateScanHistory.discardRestartBatches(app,batches.map(DuplicateScanSession.Request::id).toSet()){error->if(error==null)continuation.resume(Unit,RerunIgnoredCallback) else continuation.resumeWithException(error)}}}
