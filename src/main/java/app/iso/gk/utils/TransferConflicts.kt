/*
 * Passes transfer conflict questions from background work to a UI observer and returns the
 * decision that comes back. A caller suspends in ask, which publishes the request through pending
 * on the main thread and waits on the request's deferred. The UI side calls answer to complete
 * that deferred. Both paths clear pending only while it still holds that same request.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object TransferConflicts {
    enum class Action {
        OVERWRITE,
        NEWER,
        RENAME,
        SKIP,
        CANCEL,
        WAIT_SCAN,
        CONTINUE_SCAN,
        ACCEPT_MIRROR
    }

    data class Decision(
        val action: Action,
        val all: Boolean = false
    )

    data class Request(
        val transfer: Long,
        val name: String,
        val sourceSize: Long,
        val targetSize: Long,
        val sourceDate: Long,
        val targetDate: Long,
        val answer: CompletableDeferred<Decision> = CompletableDeferred(),
        val scanLabels: List<String> = emptyList(),
        val copyOnly: Boolean = false,
        val sourcePath: String = "",
        val targetPath: String = "",
        val mirrorWarnings: List<String> = emptyList(),
        val syncFolders: List<String> = emptyList(),
        val operation: String = "Move",
        val unknownLocation: Boolean = false
    )

    /**
     * Holds the request now shown, or null; this object only writes it on the main thread.
     */
    val pending = MutableLiveData<Request?>()

    // Requests are shown one at a time; later asks wait until the current one is settled.
    private val askLock = Mutex()

    suspend fun ask(request: Request): Decision {
        return askLock.withLock {
            withContext(Dispatchers.Main) {
                pending.value = request
            }
            try {
                // Suspends until answer completes the deferred; if the caller is cancelled
                // instead, the finally block still clears pending.
                request.answer.await()
            } finally {
                // NonCancellable lets the cleanup switch to Main even after the coroutine has been
                // cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    // The identity check leaves any other request that is shown in place.
                    if (pending.value === request) {
                        pending.value = null
                    }
                }
            }
        }
    }

    fun answer(request: Request, decision: Decision): Boolean {
        // Returns false if the deferred was already completed, so a second answer leaves pending
        // alone and reports false.
        val completed = request.answer.complete(decision)
        if (completed) {
            val clear = Runnable {
                if (pending.value === request) {
                    pending.value = null
                }
            }
            // LiveData.value must be set on the main thread, so calls from other threads post the
            // clear instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                clear.run()
            } else {
                Handler(Looper.getMainLooper()).post(clear)
            }
        }
        return completed
    }
}
