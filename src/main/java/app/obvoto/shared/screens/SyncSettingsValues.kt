/*
 * Holds one immutable snapshot of sync settings, including default SyncOptions and interval hours.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncOptions

data class SyncSettingsValues(
    val enabled: Boolean,
    val whenAppOpens: Boolean,
    val intervalHours: Int,
    val defaults: SyncOptions,
    val privateNotifications: Boolean,
)
