package app.iso.gk.ui.edit

import android.net.Uri

import app.iso.gk.utils.FileUtil

/** Copy the media at the uri string [path] into a temp file, delegated to
 *  FileUtil.copyUriToTempFile; fails if no copy was made. */
internal suspend fun copyPathToTemp(path: String, a: PipCompositionActivity, isVideo: Boolean): String =
    requireNotNull(FileUtil.copyUriToTempFile(Uri.parse(path), a, if (isVideo) "mp4" else "png"))
