package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.room.withTransaction
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.notes.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private data class MediaItemRef(val id: Long?, val uri: String?, val name: String, val path: String)
private data class FavoriteCard(
    val key: String,
    val name: String,
    val refs: List<MediaItemRef>,
    val modified: Long,
    val sort: Int
) {
    val id: Long get() = refs.firstOrNull()?.id ?: key.hashCode().toLong()
}
private data class SavedCollection(val key: String, val name: String, val color: Int, var cards: String)

class SettingsBackup(
    internal val app: Context,
    internal val db: GalleryDatabase,
    private val tools: () -> NotesRepository,
    private val preferenceFiles: Map<Category, List<String>>,
    private val forbiddenSettings: Set<String>
) {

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

    internal suspend fun apply(staged: Staged, categories: Set<Category>, replace: Boolean, rollback: Boolean): String {
        Resolver(staged).use { resolver ->
        val migratedResumes = HashMap<Long, Pair<Long, Long>>()
        if (Category.FAVORITES in categories) db.withTransaction {
            val favorites = staged.directory.resolve("favorites.jsonl").readText().lineSequence()
                .filter { it.isNotBlank() }
                .map { record ->
                    val item = JSONObject(record)
                    val title = item.getString("title")
                    val cards = item.optJSONArray("cards") ?: JSONArray().put(item.getJSONArray("media"))
                    val memberships = item.getJSONArray("memberships")
                    val members = (0 until cards.length()).map { index ->
                        val members = cards.optJSONArray(index)
                        members ?: JSONArray().put(cards.getJSONObject(index))
                    }.mapIndexed { index, members ->
                        val raw = (0 until members.length()).mapNotNull {
                            runCatching { decode(members.getJSONObject(it)) }.getOrNull()
                        }.filterNot { staged.bad(it.uri) }
                        val resolved = if (rollback) {
                            raw.map { old -> MediaItemRef(old.id, old.uri.toString(), old.name, old.path) }
                        } else raw.mapNotNull { media ->
                            val resolved = if (media.type == MediaType.VIDEO && media.uri != null)
                                resolver.byValidVideoUri(media.uri) ?: resolver.byId(media.id)
                                    ?: resolver.byUri(media.name, media.path, media.size, media.dateModified)
                            else resolver.byId(media.id) ?: media.uri?.let { resolver.byUri(it.toString()) }
                                ?: resolver.byUri(media.name, media.path, media.size, media.dateModified)
                            resolved?.let {
                                MediaItemRef(it.id, it.uri?.toString() ?: "", it.name, it.path)
                            }
                        }
                        if (resolved.isEmpty()) return@mapIndexed null
                        FavoriteCard(
                            key = resolved.map { "${it.id}\u0001${it.uri}" }.toString(),
                            name = title, refs = resolved, modified = item.optLong("modified"), sort = index
                        )
                    }.filterNotNull().takeIf { it.isNotEmpty() } ?: return@map null
                    val resolvedMemberships = (0 until memberships.length()).mapNotNull { index ->
                        val old = memberships.getJSONObject(index)
                        val oldAlbum = runCatching {
                            old.getJSONObject("collection").getSerializable("value") as SavedCollection
                        }.getOrNull() ?: return@mapNotNull null
                        val previousCards = oldAlbum.cards.split('\u0001').mapNotNull { encoded ->
                            decodeFavorite(encoded)?.takeIf { card ->
                                card.refs.all { !staged.bad(Uri.parse(it.uri)) }
                            }?.key
                        }
                        Triple(oldAlbum, previousCards, old.optInt("index", 0))
                    }
                    if (resolvedMemberships.isEmpty()) null else FavoriteCard(
                        key = members.joinToString("\u0001") { it.key },
                        name = title, refs = members.flatMap { it.refs },
                        modified = item.optLong("modified"), sort = members.minOf { it.sort }
                    ) to resolvedMemberships
                }.toList().filterNotNull()
            val cards = favorites.mapNotNull { (card, _) -> card.id.takeIf { card.refs.size > 1 }?.let { it to card.key } }.toMap()
            val memberships = favorites.flatMap { (card, old) ->
                old.mapNotNull { (album, previousCards, index) ->
                    previousCards.mapNotNull { old ->
                        val current = old.toLongOrNull()?.let { cards[it] } ?: card.key.takeIf { old in old.split('\u0001') }
                        (album to current)
                            .takeIf { current != null && current !in it.first.cards.split('\u0001') }
                            ?.copy(second = current)
                    }.distinctBy { it.first.key to it.second }
                            .forEach { (album, current) ->
                                val cards = album.cards.split('\u0001').toMutableList()
                                current!!.takeIf { it !in cards }?.let { cards.add(it) }
                                album.cards = cards.joinToString("\u0001")
                            }
                    album to index
                }
            }.groupBy({ it.first.key }, { it.first to it.second })
                .mapValues { (_, albums) ->
                    albums.distinctBy { it.first.key }
                        .sortedWith(compareBy({ it.second }, { it.first.name.lowercase() }))
                        .mapIndexed { index, (album, _) -> album }
                }
            val favoriteMedia = FavoriteMedia.from(
                favorites.map { it.first }, memberships
            )
            val albums = FavoriteAlbumGraph.normalize(memberships.values.flatMap { albums -> albums.map { album ->
                Pair(
                    FavoriteAlbumRef(album.key, album.name, album.color),
                    favoriteMedia.keys.filter { it.key in album.cards.split('\u0001') }
                )
            } })
            SavedFavorites(favoriteMedia.keys, albums, favoriteMedia)
                .save(app, replace, migratedResumes)
        }
        report("Restoring settings, pins and Starred")
        val root = JSONObject(staged.directory.resolve("preferences.json").readText())
        for (file in preferenceFiles.filterKeys { it in categories }.values.flatten().filterNot { it == "duplicate_done" || it == "duplicate_seen" }) {
            val section = root.optJSONObject(file) ?: continue
            val saved = prefs(file)
            val editor = saved.edit()
            if (replace) saved.all.keys.filter { file != "Settings" || it !in forbiddenSettings }
                .filterNot { file == "album_favorites" && it == "keys" }
                .filterNot { file == "ordered_pins" && it == "albums" }.forEach(editor::remove)
            val it = section.keys()
            while (it.hasNext()) {
                val key = it.next()
                if (file == "album_favorites" && key == "keys" || file == "ordered_pins" && key == "albums") continue
                if (file == "Settings" && key in forbiddenSettings) continue
                val entry = section.getJSONObject(key)
                var value = entry.get("value")
                var preferenceKey: String
                preferenceKey = key
                if (file == "Settings" && key.startsWith("VideoAbLoop_")) {
                    val oldId = key.removePrefix("VideoAbLoop_").toLongOrNull() ?: continue
                    val id = if (rollback) oldId else resolver.byId(oldId)?.id ?: continue
                    preferenceKey = "VideoAbLoop_$id"
                }
                if (file == "video_resume_positions" && !rollback) {
                    preferenceKey = resolver.byResume(key)?.uri?.let { hash(it.toString()) } ?: continue
                }
                if (file == "Settings" && key in setOf("HiddenMediaIds", "ExcludedMediaIds")) {
                    val old = value as JSONArray
                    value = JSONArray((0 until old.length()).mapNotNull {
                        val oldId = old.getString(it).toLongOrNull() ?: return@mapNotNull null
                        (if (rollback) oldId else resolver.byId(oldId)?.id ?: return@mapNotNull null).toString()
                    })
                }
                if (file == "ordered_pins" && key in setOf("media", "media_with_recycled")) {
                    val old = JSONArray(value.toString())
                    value = JSONArray((0 until old.length()).mapNotNull { i ->
                        if (rollback) old.getString(i) else resolver.byUri(old.getString(i))?.uri?.toString()
                    })
                }
                if (file == "viewer_saved_splits" && key == "entries") {
                    val old = JSONArray(value.toString())
                    value = JSONArray().also { output ->
                        for (i in 0 until old.length()) old.getJSONObject(i).let { row ->
                            val left = resolveMedia(rollback, resolver, decode(row.getJSONObject("left"))) ?: return@let
                            val right = resolveMedia(rollback, resolver, decode(row.getJSONObject("right"))) ?: return@let
                            output.put(
                                JSONObject().put("left", media(left)).put("right", media(right))
                                    .put("fraction", row.getDouble("fraction").coerceIn(.25, .75))
                                    .put("stacked", row.getBoolean("stacked"))
                            )
                        }
                        // When merging, keep saved splits whose pair and layout were not restored
                        if (!replace) {
                            val current = JSONArray(saved.getString(preferenceKey, "[]"))
                            val seen = HashSet<String>()
                            for (i in 0 until output.length()) output.getJSONObject(i).let { row ->
                                seen.add(
                                    row.getJSONObject("left").getString("uri") + "|" +
                                        row.getJSONObject("right").getString("uri") + "|" + row.getBoolean("stacked")
                                )
                            }
                            for (i in 0 until current.length()) current.getJSONObject(i).let { row ->
                                if (seen.add(
                                        row.getJSONObject("left").getString("uri") + "|" +
                                            row.getJSONObject("right").getString("uri") + "|" + row.getBoolean("stacked")
                                    )
                                ) {
                                    output.put(row)
                                }
                            }
                        }
                    }.toString()
                }
                if (!rollback && file == "auto_organize" && preferenceKey != "rules" && preferenceKey != "interval_minutes") continue
                if (file == "auto_organize" && preferenceKey == "rules") {
                    val old = JSONArray(value.toString())
                    val rules = linkedMapOf<String, JSONObject>()
                    if (!replace) {
                        val current = JSONArray(saved.getString(preferenceKey, "[]"))
                        for (index in 0 until current.length()) {
                            val rule = current.getJSONObject(index)
                            if (LegacyOrganizerRulePolicy.isBasic(
                                    rule.optInt("autoMatchLength"),
                                    rule.optString("autoMatchProfile")
                                )
                            ) {
                                rules[rule.getString("id")] = rule
                            }
                        }
                    }
                    for (index in 0 until old.length()) {
                        val rule = old.getJSONObject(index)
                        if (!rollback) rule.put("enabled", false)
                        if (LegacyOrganizerRulePolicy.isBasic(
                                rule.optInt("autoMatchLength"),
                                rule.optString("autoMatchProfile")
                            )
                        ) {
                            rules[rule.getString("id")] = rule
                        }
                    }
                    value = JSONArray(rules.values.toList()).toString()
                }
                if (file == "created_albums" && preferenceKey == "directories" && !replace) JSONArray(saved.getString(preferenceKey, "[]")).let { current ->
                    val albums = linkedMapOf<String, JSONObject>()
                    for (index in 0 until current.length()) {
                        val album = current.getJSONObject(index)
                        albums[album.getString("path")] = album
                    }
                    val incoming = JSONArray(value.toString())
                    for (index in 0 until incoming.length()) {
                        val album = incoming.getJSONObject(index)
                        albums[album.getString("path")] = album
                    }
                    value = JSONArray(albums.values.toList()).toString()
                }
                if (!replace && file == "ordered_pins") {
                    val current = JSONArray(saved.getString(preferenceKey, "[]"))
                    val pins = (0 until current.length()).map(current::getString)
                    val incoming = JSONArray(value.toString())
                    value = JSONArray((pins + (0 until incoming.length()).map(incoming::getString)).distinct()).toString()
                }
                when (entry.getString("type")) {
                    "string" -> editor.putString(preferenceKey, value.toString())
                    "int" -> editor.putInt(preferenceKey, (value as Number).toInt())
                    "set" -> (value as JSONArray).let { array ->
                        val values = (0 until array.length()).map(array::getString).toMutableSet()
                        if (!replace) values += saved.getStringSet(preferenceKey, emptySet()).orEmpty()
                        editor.putStringSet(preferenceKey, values)
                    }
                    "long" -> editor.putLong(preferenceKey, (value as Number).toLong())
                    "boolean" -> editor.putBoolean(preferenceKey, value as Boolean)
                    "float" -> editor.putFloat(preferenceKey, (value as Number).toFloat())
                    else -> error("Unsupported preference type")
                }
            }
            check(editor.commit()) { "Could not save $file" }
        }
        AlbumMetadataBackup.restore(
            app, root, Category.FAVORITES in categories, Category.PINS in categories, replace
        )
        if (Category.DUPLICATES in categories) restoreDuplicates(staged, resolver, replace, rollback)
        if (Category.FINGERPRINTS in categories) {
            val cache = DuplicateFingerprintCache.get(app)
            with(cache.writableDatabase) {
                beginTransaction()
                try {
                    if (replace) delete("prints", null, null)
                    trackedRecords(staged.directory.resolve("fingerprints.jsonl"), "Restoring fingerprints").forEach { row ->
                        val value = row.getJSONObject("values")
                        val media = if (value.getString("uri").startsWith("media:"))
                            resolver.byId(value.getString("uri").substringAfter(':').toLong())
                        else resolver.byUri(value.getString("uri"))
                        if (media != null && cache.revision(media) == value.getString("revision")) insertWithOnConflict("prints", null,
                            ContentValues().apply {
                                put("uri", cache.key(media.uri)); put("revision", value.getString("revision"))
                                put("value", value.getString("value"))
                            }, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE)
                    }
                    setTransactionSuccessful()
                } finally { endTransaction() }
            }
        }
        ToolBackup.kinds.keys.filter { it in categories }.forEach {
            report("Restoring ${it.title}")
            ToolBackup.restore(app, staged.directory, it, replace, tools())
        }
        report("Finishing restore")
        AutoOrganizeSchedule.sync(app)
        withContext(Dispatchers.Main) { applyAfterRestore(categories) }
        return "Restore complete. ${resolver.missing} unavailable media references were skipped. Reopen obvoTo to apply language and layout changes."
        }
    }
}
