package app.iso.gk.sync

/** What a scanned or pasted invitation code tells before connecting: the inviting device. */
data class SyncInvitationPreview(val name: String, val deviceId: String)
