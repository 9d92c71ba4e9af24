/*
 * Saves a request's queued media items to its checkpoint on the IO dispatcher, then points the
 * model at that checkpoint; either way the items are released and the session advances.
 */
package app.iso.gk.utils

import android.app.Application
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DuplicateScanSession.Request.saveQueuedInput(app:Application,items:List<MediaItemObj>){
    try{
        withContext(Dispatchers.IO){
            DuplicateScanCheckpoint.save(model.checkpointFile,DuplicateScanCheckpoint.Saved(label,trees,items,emptyList(),0,0,true,model.diagnosticId,model.scanOptions,afterTransfer=afterTransfer))
        }
        // A request that finished during the save has its just-written checkpoint cleared instead
        // of used.
        if(finished){
            DuplicateScanCheckpoint.clear(model.checkpointFile,model.diagnosticId)
            return
        }
        model.useQueuedCheckpoint()
        DuplicateDiagnostics.mark(app,model.diagnosticId,"queue.inputs.saved","files=${items.size} retainedItems=0")
    }catch(e:Exception){
        finished=true
        started=true
        model.state.value=DuplicateFinderViewModel.State(error="Could not save queued scan inputs. Free storage and choose the media again.")
        DuplicateDiagnostics.mark(app,model.diagnosticId,"queue.inputs.error",throwable=e)
    }finally{
        this.items=null
        preparingInput=false
        DuplicateScanSession.changed()
        DuplicateScanSession.runNext()
    }
}
