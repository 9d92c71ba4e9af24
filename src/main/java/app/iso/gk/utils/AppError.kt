package app.iso.gk.utils

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Falls back to the simple class name when the throwable has no message, so the error text is
 * never null.
 */
fun Throwable.toAppError(source: String) = AppError(
    source,
    message ?: javaClass.simpleName,
    javaClass.name,
)

fun Throwable.toLoggedAppError(source: String): AppError =
    toAppError(source).also {
        Log.e("AppError", "${it.source}: ${it.message}", this)
    }

fun appErrorHandler(source: String, onError: (AppError) -> Unit) =
    CoroutineExceptionHandler { _, error -> onError(error.toLoggedAppError(source)) }
