/*
 * Decides per item whether media is shown, using settings read once at construction. Excluded IDs
 * always hide. Hidden IDs and hidden or thumbnail folders hide unless hidden media is shown.
 * Folder decisions are cached per instance, so settings changed later need a new instance.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.model.MediaItemObj

class MediaVisibility(context: Context) {
    private val showHidden = SettingsSharedPrefs.shouldShowHiddenMedia(context)
    private val hidden = SettingsSharedPrefs.getHiddenMediaIds(context)
    private val excluded = SettingsSharedPrefs.getExcludedMediaIds(context)
    /**
     * One cache holds decisions for both item folder paths and decoded document paths.
     */
    private val thumbnailFolders = HashMap<String?, Boolean>()

    fun isVisible(item: MediaItemObj): Boolean {
        // Skips converting the ID to a string when neither set can match.
        if (excluded.isNotEmpty() || (!showHidden && hidden.isNotEmpty())) {
            val mediaId = item.id.toString()
            if (mediaId in excluded || (!showHidden && mediaId in hidden)) return false
        }
        if (showHidden) return true
        val generatedThumbnail = thumbnailFolders.getOrPut(item.folderPath) {
            MediaVisibilityPolicy.isGeneratedThumbnail(item.folderPath) ||
                MediaVisibilityPolicy.isHiddenFolder(item.folderPath ?: item.folderName)
        }
        if (generatedThumbnail) return false

        if (item.uri?.authority == "com.android.externalstorage.documents") {
            // For external-storage document URIs, the decoded URI up to the last slash serves as
            // the folder location.
            val documentPath = Uri.decode(item.uri.toString()).substringBeforeLast('/')
            val hidden = thumbnailFolders.getOrPut(documentPath) {
                MediaVisibilityPolicy.isGeneratedThumbnail(null, documentPath) ||
                    MediaVisibilityPolicy.isHiddenFolder(documentPath)
            }
            if (hidden) return false
        }
        return true
    }
}
