/*
 * Syncs one tool's records for one profile through a shared directory of hashed revision files. It
 * first publishes the local snapshot and tombstones for records gone locally. It then reads every
 * record directory, finds each record's head revisions and applies changed heads back to the local
 * store. A JSON state file, loaded at the start and written only at the end, maps each id to its
 * last applied heads, fingerprint and deleted flag. The owner pair gives the profile and the tool
 * kind, which picks favorites, pinned or repository storage.
 */
package app.iso.gk.notes

import android.content.Context
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The first element of owner is the profile id and the second is the tool kind; the scope is only
 * passed to the directory comparator.
 */
internal class ToolSyncReconcile(
    private val owner: Pair<String, String>,
    private val context: Context,
    private val repository: NotesRepository,
    private val favoritesDatabase: GalleryDatabase,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke() {
        val profile = owner.first
        val kind = owner.second
        // Throws IllegalStateException unless the owner profile is the active one and is
        // authorized.
        check(GalleryProfiles.active(context).id == profile && ProfileSecurity.authorized(context, profile)) {
            "Open the tool's profile to sync it"
        }
        val root = ToolSyncData.root(context, profile, kind)
        // Passes if the directory already exists or could be created.
        check(root.isDirectory || root.mkdirs()) { "Check failed." }
        val stateFile = ToolSyncData.stateFile(context, profile, kind)
        // Without a state file no ids are known, so the tombstone pass below finds nothing to
        // remove.
        val state = if (stateFile.isFile) JSONObject(stateFile.readText()) else JSONObject()
        val favorites = if (kind == "favorites") FavoritesSyncData(context, profile, favoritesDatabase) else null
        val pinned = if (kind == "pinned") PinnedSyncData(context, profile) else null
        // Favorites and pinned kinds read their own stores; any other kind falls through to the
        // repository snapshot.
        val snapshot = favorites?.snapshot()
            ?: pinned?.snapshot()
            ?: repository.toolSnapshot(profile, kind)
        // Collects the ids published in this run so the removal pass can find known ids that are
        // absent now.
        val published = LinkedHashSet<String>()
        for (index in 0 until snapshot.length()) {
            val record = ToolSyncData.portable(context, root, snapshot.getJSONObject(index))
            val id = record.getString("id")
            published.add(id)
            ToolSyncData.publish(root, state, id, record)
        }
        // Known records that are gone locally get a tombstone revision
        val removed = state.keys().asSequence().toList().filter { id ->
            !published.contains(id) && !state.getJSONObject(id).optBoolean("deleted") &&
                (favorites?.wasRemoved(id) ?: pinned?.wasRemoved(id) ?: true)
        }
        // Favorites and pinned confirm a removal through wasRemoved; for repository kinds absence
        // alone counts. Ids already marked deleted are skipped, so each removal is tombstoned
        // once.
        for (id in removed) {
            ToolSyncData.publish(
                root,
                state,
                id,
                JSONObject().put("id", id).put("kind", kind).put("deleted", true)
            )
        }
        // Collections come first, so a favourite is applied after its collection. All candidates
        // share one parent, so the rest orders by directory name and keeps the processing order
        // the same on every run.
        File(root, "records").listFiles().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }
            .sortedWith(
                ToolSyncDataReconcileComparator(favorites, scope).then(compareBy(
                    { it.parentFile?.name },
                    { it.name }))
            ).forEach { directory ->
                require(runCatching { UUID.fromString(directory.name) }.isSuccess)
                // Only .json files are revisions; any other file in the directory is ignored.
                val files = directory.listFiles().orEmpty().filter { it.name.endsWith(".json") }
                val parents = LinkedHashSet<String>()
                for (file in files) {
                    // A canonical path differing from the absolute path means a symbolic link,
                    // which is rejected. Any failed require aborts the whole run before the state
                    // file is written.
                    require(
                        directory.canonicalFile == directory.absoluteFile &&
                            file.canonicalFile == file.absoluteFile
                    )
                    // Size is checked before the file is read into memory.
                    require(file.length() <= 16 * 1024 * 1024) { "Tool record is too large" }
                    val text = file.readText()
                    // The file name must equal the hash of its exact contents.
                    require(file.nameWithoutExtension == ToolSyncData.hash(text.toByteArray())) {
                        "Tool revision checksum mismatch"
                    }
                    val parsed = JSONObject(text)
                    require(
                        parsed.getInt("schema") == 1 &&
                            parsed.getJSONObject("data").getString("id") == directory.name &&
                            parsed.getJSONObject("data").getString("kind") == kind
                    )
                    // Parents are merged across all revisions of this record.
                    val array = parsed.getJSONArray("parents")
                    for (index in 0 until array.length()) {
                        parents.add(array.getString(index))
                    }
                }
                // A head is a revision no other revision names as a parent: if b.json and c.json
                // both list a, the heads are [b, c].
                val heads =
                    files.map { it.nameWithoutExtension }.filterNot(parents::contains).sorted()
                // Records with no revisions, or with an editor key "profile/id" present, are left
                // untouched this run.
                if (heads.isNotEmpty() && "$profile/${directory.name}" !in ToolSyncData.editors.keys) {
                    val versions = heads.associateWith { JSONObject(File(directory, "$it.json").readText()) }
                    val previous = state.optJSONObject(directory.name)
                    val stateHeads = previous?.optJSONArray("heads")
                        ?.let { array -> (0 until array.length()).map { array.getString(it) } }
                        .orEmpty()
                    // Heads are sorted here and stored sorted, so an unchanged set matches and
                    // nothing is reapplied.
                    if (heads != stateHeads) {
                        val live = heads.filterNot { versions.getValue(it).getJSONObject("data").optBoolean("deleted") }
                        // Every head is a tombstone, so the record is deleted locally.
                        if (live.isEmpty()) {
                            if (favorites != null) favorites.remove(directory.name)
                            else if (pinned != null) pinned.remove(directory.name)
                            else if (kind == "voice") repository.deleteRecording(
                                profile,
                                directory.name
                            )
                            else {
                                // Repository kinds other than voice also drop any pending reminder
                                // for the record.
                                repository.delete(profile, directory.name)
                                TodoReminders.cancel(context, profile, directory.name)
                            }
                            // The previous fingerprint is kept; with no prior entry it is empty.
                            state.put(
                                directory.name,
                                JSONObject()
                                    .put("heads", JSONArray(heads))
                                    .put("deleted", true)
                                    .put("fingerprint", previous?.optString("fingerprint") ?: "")
                            )
                        } else {
                            // Every live head after the first is kept as a conflict copy under a derived id
                            live.forEachIndexed { index, head ->
                                val id = if (index == 0) {
                                    directory.name
                                } else {
                                    // Deterministic name-based UUID, so the same conflicting head
                                    // maps to the same copy id on every run.
                                    UUID.nameUUIDFromBytes((directory.name + head).toByteArray())
                                        .toString()
                                }
                                // Parsing the text gives an independent copy, so changes for the
                                // conflict copy leave the cached version intact.
                                val data = JSONObject(versions.getValue(head).getJSONObject("data").toString())
                                val version = if (index == 0) data else ToolSyncData.conflict(
                                    data,
                                    id
                                )
                                val localized =
                                    ToolSyncData.local(
                                        context,
                                        root,
                                        version
                                    )
                                if (favorites != null) favorites.apply(localized)
                                else if (pinned != null) pinned.apply(localized)
                                else repository.applyToolSnapshot(profile, localized)
                                // Only the first id stores the head list; conflict copies are
                                // recorded with empty heads.
                                state.put(
                                    id,
                                    JSONObject()
                                        .put("heads", if (index == 0) JSONArray(heads) else JSONArray())
                                        .put(
                                            "fingerprint",
                                            ToolSyncData.hash(ToolSyncData.canonical(version).toByteArray())
                                        )
                                        .put("deleted", false)
                                )
                            }
                        }
                    }
                }
            }
        // State is written only after every directory has been processed.
        ToolSyncData.write(stateFile, ToolSyncData.canonical(state))
        if (kind == "todo") repository.reminders().filter {
            it.profile == profile && it.due > System.currentTimeMillis()
        }.forEach { TodoReminders.schedule(context, it) }
    }
}
