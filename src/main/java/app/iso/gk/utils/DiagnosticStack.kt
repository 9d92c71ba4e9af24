/*
 * Renders up to four exceptions of a cause chain as class names plus at most 32 frames each,
 * without messages, capped at 12,000 characters.
 */
@file:JvmName("DiagnosticJournalKt")

package app.iso.gk.utils

/** Bounded, secret-minimized exception shape for local diagnostics. */
internal fun diagnosticStack(error: Throwable): String = buildString {
    var throwable: Throwable? = error
    var depth = 0
    while (throwable != null && depth < 4) {
        appendLine(throwable.javaClass.name)
        throwable.stackTrace.take(32).forEach { appendLine(" at $it") }
        throwable = throwable.cause.takeIf { it !== throwable }
        depth++
    }
}.take(12_000)
