package app.iso.gk.utils

import android.content.SharedPreferences
import java.util.UUID

/**
 * Each recycle record key gets a revision entry that changes with every write, so a recovery can
 * tell whether a record it captured was changed afterwards.
 */
object RecycleRecordRevision {
    fun key(key: String): String = "revision:$key"

    fun written(editor: SharedPreferences.Editor, key: String): SharedPreferences.Editor =
        editor.putString(key(key), UUID.randomUUID().toString())

    fun removed(editor: SharedPreferences.Editor, key: String): SharedPreferences.Editor =
        editor.remove(key(key))

    @JvmName("writtenInto")
    fun SharedPreferences.Editor.written(key: String): SharedPreferences.Editor = written(this, key)
}
