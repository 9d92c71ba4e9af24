package app.iso.gk.utils

object ArrivalState {
    /**
     * With no previous entry, unseen takes the value of baselineComplete.
     */
    data class Entry(val folder: String, val unseen: Boolean)

    // True for paths on a removable volume such as /storage/ABCD-1234.
    fun isSdPath(path: String?): Boolean {
        if (path == null) return false
        /**
         * Matches "/storage/ABCD-1234/DCIM" but not "/storage/emulated/0".
         */
        return java.util.regex.Pattern.compile(
            "^/storage/[0-9a-fA-F]{4}-[0-9a-fA-F]{4}(/.*)?$"
        ).matcher(StorageTreePath.canonicalVolumePath(path)).matches()
    }

    // A change of folder starts a new unseen entry; the same folder keeps the previous one.
    fun next(previous: Entry?, folder: String, baselineComplete: Boolean): Entry =
        previous?.let { if (it.folder != folder) Entry(folder, true) else it }
            ?: Entry(folder, baselineComplete)
}
