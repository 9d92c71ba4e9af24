package app.iso.gk.sync

/** Bound reference to [SyncFolder.ensureDirectory] for the given folder. */
internal class EnsureDirectoryRef(private val folder: SyncFolder) : kotlin.Function1<String, kotlin.Unit> {
    /**
     * Returns Unit; the path goes to the captured folder unchanged.
     */
    override fun invoke(path: String) = folder.ensureDirectory(path)
}
