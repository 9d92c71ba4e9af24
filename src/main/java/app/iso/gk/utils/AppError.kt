package app.iso.gk.utils

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

/** An error as the app reports it: where it happened, its text and the throwable's class name. */
data class AppError(val source: String, val message: String, val type: String)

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
