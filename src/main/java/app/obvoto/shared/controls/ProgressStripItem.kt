package app.obvoto.shared.controls

/**
 * Item della striscia di progresso: identità, operazione e progresso
 * ([done]/[total]), con dettaglio, numero di duplicati, percentuale e label
 * di sincronizzazione opzionali.
 */
data class ProgressStripItem(
    val id: String,
    val operation: CountOperation,
    val done: Int,
    val total: Int,
    val detail: String? = null,
    val duplicateCount: Int? = null,
    val percent: Int? = null,
    val syncLabels: SyncStripLabels? = null,
)

/** Sync strip text: peer device, folder, and direction (true receiving, false sending, null checking). */
data class SyncStripLabels(val device: String, val folder: String, val incoming: Boolean?)
