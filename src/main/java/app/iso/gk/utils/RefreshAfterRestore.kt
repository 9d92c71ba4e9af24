package app.iso.gk.utils

import android.app.Application
import app.iso.gk.main.App

private fun refreshAfterRestore(categories: Set<SettingsBackup.Category>, backup: SettingsBackup) {
    // Duplicate history reloads only when that category was restored; media items always refresh.
    if (SettingsBackup.Category.DUPLICATES in categories) (backup.app.applicationContext as? Application)?.let(DuplicateScanSession::reloadSavedHistory)
    (backup.app.applicationContext as? App)?.libraryViewModel?.refreshMediaItems(false)
}
