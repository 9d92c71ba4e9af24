/*
 * Applies a staged rollback for the given categories through backup.apply, passing both flags as
 * true, and returns its String result.
 */
package app.iso.gk.utils

private suspend fun restoreRollback(
    backup: SettingsBackup,
    rollback: SettingsBackup.Staged,
    rollbackCategories: Set<SettingsBackup.Category>,
): String = backup.apply(rollback, rollbackCategories, true, true)
