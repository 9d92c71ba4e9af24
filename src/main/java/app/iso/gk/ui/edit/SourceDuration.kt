package app.iso.gk.ui.edit

/** The source duration, delegated to the activity's `mediaInfo` probe (its third value). */
internal suspend fun sourceDuration(a: PipCompositionActivity, path: String): Long? =
    a.mediaInfo(path, true).third
