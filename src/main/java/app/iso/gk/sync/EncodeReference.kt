package app.iso.gk.sync

/** Bound reference to [SyncStore]'s `encode`, turning bytes into their stored string form. */
internal class EncodeReference : kotlin.Function1<ByteArray, String?> {
    /**
     * Holds no state, so one instance can serve every call.
     */
    override fun invoke(bytes: ByteArray) = SyncStore.encode(bytes)
}
