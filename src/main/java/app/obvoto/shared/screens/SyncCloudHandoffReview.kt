/*
 * Immutable value holding cloudHere, a SyncPlan.Mode, scheduleHours and SyncOptions together.
 */
package app.obvoto.shared.screens

import app.iso.gk.sync.SyncOptions
import app.iso.gk.sync.SyncPlan

/**
 * Equality compares all four fields; scheduleHours accepts any Int unchecked.
 */
data class SyncCloudHandoffReview(
    val cloudHere: Boolean, val method: SyncPlan.Mode, val scheduleHours: Int, val options: SyncOptions
)
