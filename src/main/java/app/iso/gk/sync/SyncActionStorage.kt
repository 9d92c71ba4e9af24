package app.iso.gk.sync

/** Where file actions stage, read and publish: a sync folder, or a stream download target. */
interface SyncActionStorage {
    /** Bytes already staged for [path] with [hash]; 0 when a transfer of it must start again. */
    fun offset(path: String, hash: String, size: Long): Long

    fun append(path: String, hash: String, offset: Long, bytes: ByteArray, size: Long)

    fun read(path: String, offset: Long, chunkBytes: Int = 65_536): ByteArray

    /** Verifies the staged copy of the action's target and puts it in place. */
    fun publish(action: SyncPlan.Action)

    fun copyConflict(action: SyncPlan.Action)

    fun recycleAction(action: SyncPlan.Action)
}
