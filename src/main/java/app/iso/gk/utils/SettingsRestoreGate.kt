package app.iso.gk.utils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lock object and flag for a settings restore. Writers that must not interleave with a restore
 * synchronize on this object; [active] is true while the restore runs.
 */
object SettingsRestoreGate {
    val active = AtomicBoolean(false)
}
