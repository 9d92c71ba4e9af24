/*
 * Hands out adjustPendingColumns as a plain (Boolean, Int) callback.
 */
package app.iso.gk.ui.offcanvas

internal fun SettingsOffCanvas.adjustPendingColumnsRef(): (Boolean, Int) -> Unit =
    ::adjustPendingColumns
