package app.obvoto.shared.screens

/** The text lines of a sync progress card, in their default order. */
enum class SyncProgressLine { PATH, COUNT, FILE }
