package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.text.format.Formatter
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(private val appContext: Context) {
    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"),
        FAVORITES("Favorites and collections"),
        PINS("Media and album pins"),
        STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    private fun fromUri(uri: Uri): MediaItemObj? {
        val p = arrayOf("_id","_display_name","_data","_size","media_type","mime_type","date_modified","duration","date_added")
        // Projection order fixes the getter indices: 2 is _data, 4 media_type, 6 date_modified, 7
        // duration, 8 date_added. Media types 1 and 3 get their typed collection URI, and any
        // other type falls back to the Files URI. An empty cursor or any exception yields null.
        return runCatching { appContext.contentResolver.query(uri,p,null,null,null)?.use { if (!it.moveToFirst()) null else { val id=it.getLong(0); val type=it.getInt(4); val path=it.getString(2)?.let(::File)?.parent; MediaItemObj(id,ContentUris.withAppendedId(if(type==1||type==3) CursorUtils.getMediaContentUri(type) else MediaStore.Files.getContentUri("external"),id),it.getString(1),path?.substringAfterLast('/'),path,it.getLong(3),type,it.getString(5),it.getLong(7),it.getLong(8),it.getLong(6)) } } }.getOrNull()
    }

    suspend fun preview(staged: Staged, categories: Set<Category>): String = withContext(Dispatchers.IO) {
        Resolver(staged).use { resolver ->
            val out = mutableListOf<String>()
            // Two saved entries resolving to the same file both count toward matched but add one
            // unique URI, so matched can exceed the unique count.
            if (Category.FAVORITES in categories) { val favorites=HashSet<String>(); var total=0; var ok=0; trackedRecords(File(staged.directory,"favorites.jsonl"),"Checking favorites").forEach { total++; resolver.resolve(decode(it))?.let { record -> ok++; favorites.add(record.uri.toString()) } }; out.add("Favorites: $ok matched · ${total-ok} unavailable\n${favorites.size} unique matched files · $total saved entries") }
            // This file is read even when neither PINS nor STARS is selected, so reading or
            // parsing it can make the whole preview throw.
            val prefs=JSONObject(File(staged.directory,"preferences.json").readText())
            // The pin list is a JSON array stored as a string under "value". Absent keys default
            // to an empty list.
            if (Category.PINS in categories) { val pins=JSONArray(prefs.optJSONObject("ordered_pins")?.optJSONObject("media")?.optString("value","[]") ?: "[]"); var found=0; report("Checking pins",0L,pins.length().toLong()); for (i in 0 until pins.length()) { if (resolver.byUri(pins.getString(i)) != null) found++; report("Checking pins",i+1L,pins.length().toLong()) }; out.add("Pinned media: $found matched · ${pins.length()-found} unavailable") }
            if (Category.STARS in categories) {
                val saved=prefs.optJSONObject("viewer_saved_splits")
                val raw=JSONArray(saved?.optJSONObject("entries")?.optString("value","[]") ?: "[]")
                var found=0
                report("Checking Starred",0L,raw.length().toLong())
                // A split counts as matched only when both its left and right sides resolve.
                for(i in 0 until raw.length()){ val value=raw.getJSONObject(i); if(resolver.resolve(decode(value.getJSONObject("left")))!=null&&resolver.resolve(decode(value.getJSONObject("right")))!=null) found++
                    report("Checking Starred",i+1L,raw.length().toLong()) }
                out.add("Starred splits: $found matched · ${raw.length()-found} unavailable")
            }
            // Records whose table is neither "scans" nor "files" are ignored.
            if (Category.DUPLICATES in categories) { var total=0; var files=0; trackedRecords(File(staged.directory,"scans.jsonl"),"Counting saved scan records").forEach { if(it.getString("table")=="scans") total++ else if(it.getString("table")=="files") files++ }; out.add("Saved scans: $total · $files file records. File availability is checked during restore.") }
            if (Category.FINGERPRINTS in categories) out.add("Fingerprint cache: ${Formatter.formatFileSize(appContext,File(staged.directory,"fingerprints.jsonl").length())}. Only unchanged file revisions are reused.")
            // The manifest is re-read for each selected tool category. A missing summary shows as
            // empty text.
            out.addAll(ToolBackup.kinds.keys.filter { it in categories }.map { "${it.title}: ${JSONObject(File(staged.directory,"manifest.json").readText()).optJSONObject("summary")?.optString(it.name) ?: ""}" })
            out.add("Categories: ${categories.joinToString { it.title }}")
            out.add("Merge keeps existing tool records, favorites, pins and collections; selected settings are applied from the backup. Replace replaces only selected categories.")
            out.add("Auto-organize will remain off until reviewed. Folder permissions must be granted in this app.")
            out.joinToString("\n\n")
        }
    }

}
