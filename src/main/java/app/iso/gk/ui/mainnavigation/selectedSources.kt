package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.FileBrowser
import java.io.File

/** Return selected files among the browser roots. */
internal suspend fun Context.selectedSources(selected: List<String>): List<File> =
    FileBrowser.selected(selected, FileBrowser.roots(this).map { it.path })
