/*
 * Converts between Uri and text for Room; a null Uri is stored as "null" and read back as null.
 */
package app.iso.gk.database

import android.net.Uri
import androidx.room.TypeConverter

class UriConverters {
    @TypeConverter
    fun fromString(value: String?): Uri? =
        value?.takeIf { it != "null" }?.let { Uri.parse(it) }

    @TypeConverter
    fun toString(uri: Uri?): String =
        uri.toString()
}
