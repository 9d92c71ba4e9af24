package app.obvoto.shared.screens

/** One operation-history row with its [key], [day] and [event]. */
data class OperationHistoryRecord<T>(
    val key: String,
    val day: String,
    val event: T,
)
