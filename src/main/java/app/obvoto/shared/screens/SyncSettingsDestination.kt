package app.obvoto.shared.screens

/** The pages the Device Sync settings list opens, in the order shown. */
enum class SyncSettingsDestination(val label: String, val detail: String) {
    PAIRED_DEVICES("Paired devices", "Review, rename or remove paired devices"),
    HISTORY("Sync history", "Runs and file receipts"),
}
