/*
 * Delegates to backup.captureAdmitted, passing categories and the report flag through unchanged.
 */
package app.iso.gk.utils

internal suspend fun captureStaged(
    backup: SettingsBackup,
    categories: Set<SettingsBackup.Category>,
    reportCategories: Boolean
): SettingsBackup.Staged = backup.captureAdmitted(categories, reportCategories)
