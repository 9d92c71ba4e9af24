/*
 * Carries the values and callbacks a schedule section needs: inclusion, chosen and default hours,
 * an interval, display switches and optional notices.
 */
package app.obvoto.shared.screens

data class SyncFolderScheduleForm(
    val included: Boolean,
    val hours: Int?,
    val defaultHours: Int,
    val interval: Int,
    val inheritLabel: String,
    val enabled: Boolean,
    val onEnable: ((Boolean) -> Unit)?,
    val onChangeHours: ((Int?) -> Unit)?,
    val showInterval: Boolean = true,
    val intervalFirst: Boolean = true,
    val enableNotice: String? = null,
    val scheduleNotice: String? = null,
)
