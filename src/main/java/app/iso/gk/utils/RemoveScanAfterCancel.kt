/*
 * Stops a request, waits for input preparation and pending history writes, then removes the saved
 * scan; any failure clears removing and goes to the callback.
 */
package app.iso.gk.utils

import android.app.Application
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun DuplicateScanSession.Request.removeAfterCancel(app:Application,id:Long,callback:(Throwable?)->Unit){
    try{
        if(started)model.cancel().join()
        else DuplicateScanSession.cancelRequest(this)
        // wait until the queued inputs are no longer being prepared
        while(preparingInput)delay(25)
        finished=true
        // Suspends until history writes drain; a resume after cancellation runs the no-op handler.
        suspendCancellableCoroutine<Unit>{continuation->
            DuplicateScanHistory.awaitWrites{continuation.resume(Unit,RemoveScanIgnoredCallback)}
        }
        DuplicateScanSession.removeSaved(app,id,callback)
    }catch(e:Exception){
        removing=false
        DuplicateScanSession.changed()
        callback(e)
    }
}
