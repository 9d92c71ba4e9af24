/*
 * Wraps SharedPreferences so that reads and listeners delegate straight to the source. Edits are
 * staged on the real editor, but their `commit` and `apply` are dropped while
 * `BackupReadOnly.blocked` is set. The flag is read when the edit is committed, not when `edit` is
 * called.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences

/** Preferences whose edits are not committed or applied while backup is read-only. */
class BackupGuardedPreferences(
    private val context: Context,
    private val source: SharedPreferences
) : SharedPreferences by source {
    companion object {
        /**
         * Returns an already guarded instance as is, so repeated wrapping never stacks guards.
         */
        fun wrap(c: Context, p: SharedPreferences): SharedPreferences =
            if (p is BackupGuardedPreferences) p else BackupGuardedPreferences(c, p)
    }

    /**
     * Each call wraps a fresh source editor.
     */
    override fun edit(): SharedPreferences.Editor = Editor(source.edit())

    private inner class Editor(private val source: SharedPreferences.Editor) :
        SharedPreferences.Editor {
        // Each put returns this wrapper rather than the source editor, so a chained call ending in
        // `commit` or `apply` still passes through the guard.
        override fun putString(key: String?, value: String?) = apply { source.putString(key, value) }
        override fun putStringSet(key: String?, values: MutableSet<String>?) =
            apply { source.putStringSet(key, values) }
        override fun putInt(key: String?, value: Int) = apply { source.putInt(key, value) }
        override fun putLong(key: String?, value: Long) = apply { source.putLong(key, value) }
        override fun putFloat(key: String?, value: Float) = apply { source.putFloat(key, value) }
        override fun putBoolean(key: String?, value: Boolean) =
            apply { source.putBoolean(key, value) }

        override fun remove(key: String?) = apply { source.remove(key) }
        override fun clear() = apply { source.clear() }
        // When blocked, this returns false without calling `source.commit`, and the staged changes
        // stay on the source editor.
        override fun commit() = !BackupReadOnly.blocked && source.commit()
        override fun apply() {
            // When blocked, this returns silently, with no result or error to tell the caller the
            // edit was dropped.
            if (!BackupReadOnly.blocked) source.apply()
        }
    }
}
