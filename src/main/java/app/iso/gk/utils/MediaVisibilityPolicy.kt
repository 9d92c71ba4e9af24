/*
 * Stateless rules, keyed on paths and IDs, that decide when media is hidden.
 */
package app.iso.gk.utils

import java.util.Locale

object MediaVisibilityPolicy {

    /**
     * Normalizes backslashes and lowercases before matching, and either location alone can flag
     * the item. The prefix up to the last colon is dropped from each segment.
     */
    fun isGeneratedThumbnail(folderPath: String?, documentLocation: String? = null): Boolean =
        sequenceOf(folderPath, documentLocation).filterNotNull().any { location ->
            val segments = location.replace('\\', '/').lowercase(Locale.ROOT).split(*charArrayOf())
                .map { it.substringAfterLast(':') }
            segments.any { it == ".thumbnails" } ||
                segments.zipWithNext().any { (parent, child) ->
                    parent == ".obvoto" && child == "thumbnails"
                }
        }

    /**
     * Matching is case-sensitive here. The "." and ".." exemption tests the whole segment, while
     * the dot test uses the text after the last colon.
     */
    fun isHiddenFolder(path: String?): Boolean = path?.replace('\\', '/')?.split(*charArrayOf())?.any {
        val leaf = it.substringAfterLast(':')
        leaf.startsWith(".") && it !in setOf(".", "..")
    } == true

    /**
     * Exclusion applies even when hidden media is shown. Every other check applies only when it is
     * not.
     */
    fun isVisible(
        id: Long,
        folderPath: String?,
        showHidden: Boolean,
        hidden: Set<String>,
        excluded: Set<String>,
        documentLocation: String? = null
    ): Boolean = id.toString() !in excluded &&
        (showHidden || (id.toString() !in hidden &&
            !isGeneratedThumbnail(folderPath, documentLocation) &&
            !isHiddenFolder(folderPath) && !isHiddenFolder(documentLocation)))
}
