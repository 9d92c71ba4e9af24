/*
 * Describes the folders and URIs that a scan or transfer touches, and decides whether two such
 * scopes may conflict.
 */
package app.iso.gk.utils

data class ScanTransferScope(
    val folders: Set<String>,
    val uris: Set<String> = emptySet(),
    val unknown: Boolean = false,
) {
    fun overlaps(other: ScanTransferScope): Boolean {
        // An unknown scope overlaps every scope.
        if (unknown || other.unknown) return true
        if (uris.any(other.uris::contains)) return true
        // "/a" and "/a/b" overlap, but "/a" and "/ab" do not, because a '/' is added before the
        // prefix test.
        return folders.any { folder ->
            other.folders.any { otherFolder ->
                folder == otherFolder ||
                    folder.startsWith(otherFolder.trimEnd('/') + '/') ||
                    otherFolder.startsWith(folder.trimEnd('/') + '/')
            }
        }
    }
}
