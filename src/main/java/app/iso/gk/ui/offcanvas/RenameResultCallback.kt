package app.iso.gk.ui.offcanvas

import kotlinx.coroutines.CancellableContinuation

// A non-null error message resumes the continuation with an IllegalStateException.
internal fun renameResultCallback(continuation: CancellableContinuation<Unit>): (String?) -> Unit = { error ->
    continuation.resumeWith(
        error?.let { Result.failure<Unit>(IllegalStateException(it)) }
            ?: Result.success(Unit),
    )
}
