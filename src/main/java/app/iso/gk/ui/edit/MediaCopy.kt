package app.iso.gk.ui.edit

import android.net.Uri

import app.iso.gk.utils.FileUtil

/** Copy a picked media source into a temp file, tagged "mp4"/"png" —
 *  delegated to FileUtil.copyUriToTempFile. */
internal suspend fun copyMediaToTemp(uri: Uri, a: PipCompositionActivity, isVideo: Boolean): String? =
    FileUtil.copyUriToTempFile(uri, a, if (isVideo) "mp4" else "png")
