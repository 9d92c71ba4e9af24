package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import java.io.File

/** Collect media objects from files. */
internal suspend fun Context.collectItems(files: List<File>): List<MediaItemObj> =
    collectMediaItems(files)
