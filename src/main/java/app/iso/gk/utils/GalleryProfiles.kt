/*
 * Keeps the gallery profiles as a JSON array through ProfilePersistence. Each profile holds a set
 * of album folders, a theme mode, an optional color and an avatar. The code narrows media,
 * recycled items and recycled album groups to the active profile's folders. list parses the stored
 * array and makes sure the ALL profile is always present, and active, scope and the filters build
 * on it. Each mutating method reads the current list, changes it, then passes the whole list to
 * write, which serializes it together with the active id and an optional appearance.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import java.io.File
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GalleryProfiles {
    const val ALL = "all-media"
    const val PREFS = "gallery_profiles"
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Profile(
        val id: String,
        val name: String,
        val albums: Set<String>,
        val mode: Int,
        val color: Int?,
        val avatar: String = "person"
    )

    /**
     * Trailing slashes are trimmed so that "/DCIM/Camera/" and "/DCIM/Camera" compare equal. This
     * is applied both when parsing and when saving.
     */
    private fun path(value: String) = value.trimEnd('/')

    @Synchronized fun list(c: Context): List<Profile> {
        // Any parse failure, such as malformed JSON or an entry without id or name, discards the
        // whole stored list, so only the default ALL profile comes back.
        val parsed = runCatching {
            val a = JSONArray(ProfilePersistence.profileString(c, "profiles", "[]"))
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val arr = o.optJSONArray("albums") ?: JSONArray()
                val id = o.getString("id")
                // A stored ALL entry that lacks mainAvatarSet gets the "app" avatar. write sets
                // that flag on every entry, so after the first write the stored avatar is used. A
                // missing mode reads as -1.
                Profile(
                    id,
                    o.getString("name"),
                    (0 until arr.length()).map { j -> path(arr.getString(j)) }.toSet(),
                    o.optInt("mode", -1),
                    if (o.isNull("color")) null else o.getInt("color"),
                    if (id == ALL && !o.has("mainAvatarSet")) "app" else o.optString("avatar", "person")
                )
            }
        }.getOrDefault(emptyList())
            .distinctBy { it.id }
        // Entries with a duplicate id were dropped, keeping the first. The default main profile
        // takes the current theme and seed color.
        val main = parsed.firstOrNull { it.id == ALL }
            ?: Profile(ALL, "All media", emptySet(), SettingsSharedPrefs.getTheme(c), AppAppearance.seed(c), "app")
        // A stored ALL keeps its position, which move can change. A missing ALL is put at the
        // front.
        return if (parsed.any { it.id == ALL }) parsed else listOf(main) + parsed
    }

    @Synchronized fun active(c: Context): Profile {
        val profiles = list(c)
        val id = ProfilePersistence.profileString(c, "active", ALL)
        // An unknown stored active id, for example a deleted profile, falls back to ALL. first
        // cannot fail here because list always includes ALL.
        return profiles.firstOrNull { it.id == id } ?: profiles.first { it.id == ALL }
    }

    fun scope(c: Context): Set<String>? {
        val profile = active(c)
        // null means unrestricted. An ALL profile with albums does restrict, and a custom
        // profile's set is returned even when empty.
        return if (profile.id == ALL && profile.albums.isEmpty()) null else profile.albums
    }

    /**
     * With null roots every folder passes, including a null folder.
     */
    fun allows(roots: Set<String>?, folder: String?) =
        roots == null || AlbumSearchScope.contains(folder, roots)

    fun media(c: Context, items: List<MediaItemObj>): List<MediaItemObj> {
        val roots = scope(c) ?: return items
        return items.filter { allows(roots, it.folderPath) }
    }

    fun recycled(c: Context, items: List<MediaItemObj>): List<MediaItemObj> {
        val roots = scope(c) ?: return items
        // Recycled items are matched by their original folder. The lookup tries the uri string
        // first, then the folder/name path. If neither key exists, or the value is not a String,
        // the folder passed on is null.
        val origins = c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).all
        return items.filter { item ->
            val bundleKey = "${item.uri}"
            val legacyKey = File(item.folderPath ?: "", item.nameRaw ?: "").path
            val original = (origins[bundleKey] ?: origins[legacyKey]) as? String
            allows(roots, original?.let { File(it).parent })
        }
    }

    fun allowsRecycleGroup(c: Context, id: String): Boolean {
        val roots = scope(c) ?: return true
        val data = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE).getString(id, null)
        // A missing id or bad JSON yields a null folder.
        val folder = data?.let { runCatching { JSONObject(it).optString("path") }.getOrNull() }
        return allows(roots, folder)
    }

    /**
     * The activeId default is evaluated on each call, so the current active profile is kept unless
     * a caller passes another. Albums are sorted for stable output.
     */
    @Synchronized private fun write(c: Context, profiles: List<Profile>, activeId: String = active(c).id, appearance: Pair<Int, Int?>? = null) {
        val array = JSONArray()
        for (profile in profiles) {
            array.put(JSONObject()
                .put("id", profile.id)
                .put("name", profile.name)
                .put("albums", JSONArray(profile.albums.sorted()))
                .put("mode", profile.mode)
                .put("color", profile.color ?: JSONObject.NULL)
                .put("avatar", profile.avatar)
                .put("mainAvatarSet", true))
        }
        ProfilePersistence.write(c, array.toString(), activeId, appearance)
    }

    fun canCreate(c: Context): Boolean {
        val custom = list(c).count { it.id != ALL }
        // Counts the custom profiles and asks whether one more would be permitted.
        return ReleaseCapabilities.permitsProfiles(custom + 1)
    }

    /**
     * A null id skips the existence check and is the only case that hits the limit check. Editing
     * ALL requires at least one custom profile to exist.
     */
    fun validate(c: Context, id: String?, name: String, albums: Set<String>) {
        require(name.trim().isNotEmpty()) { "Enter a profile name" }
        require(id == ALL || albums.isNotEmpty()) { "Select at least one album" }
        require(list(c).none { it.id != id && it.name.equals(name.trim(), true) }) { "A profile already has that name" }
        require(id != ALL || list(c).any { it.id != ALL }) { "Create a profile before customizing the main profile" }
        require(id == null || list(c).any { it.id == id }) { "This profile was removed. Close and create a new profile." }
        if (id == null && !canCreate(c)) throw ProfileLimitReached()
    }

    class ProfileLimitReached :
        IllegalStateException("Free includes one custom profile. Upgrade to Pro for unlimited profiles.")

    class ProfileAuthenticationRequired(val profileId: String) :
        IllegalStateException("Unlock the profile before editing it")

    /** Create or edit a complete profile definition. [id] == null creates a
     * new profile. */
    @Synchronized fun save(
        c: Context,
        id: String?,
        name: String,
        albums: Set<String>,
        appearance: Pair<Int, Int?>? = null,
        avatar: String? = null
    ): Profile {
        validate(c, id, name, albums)
        /**
         * Only edits need the profile to be authorized; creation does not.
         */
        if (id != null && !ProfileSecurity.authorized(c, id)) {
            throw ProfileAuthenticationRequired(id)
        }
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Enter a profile name" }
        require(id == ALL || albums.isNotEmpty()) { "Select at least one album" }
        /**
         * The name and album rules are checked again against a freshly read list before the
         * profile is built.
         */
        val current = list(c)
        require(current.none { it.id != id && it.name.equals(cleanName, true) }) { "A profile already has that name" }
        val existing = current.firstOrNull { it.id == id }
        /**
         * If appearance is given, its pair is used, and a null second clears the color. Otherwise
         * the existing values are kept, or for a new profile the current theme and seed are used.
         * New profiles get a random UUID.
         */
        val profile = Profile(
            existing?.id ?: UUID.randomUUID().toString(),
            cleanName,
            albums.map { path(it) }.toSet(),
            appearance?.first ?: existing?.mode ?: SettingsSharedPrefs.getTheme(c),
            if (appearance != null) appearance.second else if (existing != null) existing.color else AppAppearance.seed(c),
            avatar ?: existing?.avatar ?: "person"
        )
        if (existing == null) {
            // Navigation learns of the new profile, together with the currently active id, before
            // the list is written.
            NavigationCustomization.profileCreated(c, active(c).id, profile.id)
        }
        write(c, if (existing == null) current + profile else current.map { if (it.id == profile.id) profile else it })
        return profile
    }

    /** Save the active profile's appearance. */
    @Synchronized fun saveAppearance(c: Context, mode: Int, color: Int?) {
        ProfilePersistence.recover(c)
        val active = active(c)
        // Sends mode to color as the appearance, alongside the updated list and the unchanged
        // active id.
        write(c, list(c).map { if (it.id == active.id) it.copy(mode = mode, color = color) else it },
            active.id, mode to color)
    }

    /** Save one profile's appearance. */
    @Synchronized fun appearance(c: Context, id: String, mode: Int, color: Int?) {
        // An unknown id fails here. avatar below has no such check, so an unknown id there
        // rewrites the list unchanged.
        require(list(c).any { it.id == id })
        write(c, list(c).map { if (it.id == id) it.copy(mode = mode, color = color) else it })
    }

    /** Set a profile's avatar to one of the known avatar choices. */
    @Synchronized fun avatar(c: Context, id: String, avatar: String) {
        require(avatar in ProfileAvatars.choices.map { it.id })
        write(c, list(c).map { if (it.id == id) it.copy(avatar = avatar) else it })
    }

    @Synchronized fun activate(c: Context, id: String) {
        synchronized(SettingsRestoreGate) {
            // Runs under both this object's lock and SettingsRestoreGate.
            BackupReadOnly.requireWritable()
            ProfilePersistence.recover(c)
            if (!ProfileSecurity.authorized(c, id)) throw ProfileAuthenticationRequired(id)
            val all = list(c)
            // Throws NoSuchElementException if id is not in the list.
            val next = all.first { it.id == id }
            val current = active(c)
            // The outgoing profile stores the live theme and seed before the switch. When
            // re-activating the same profile, that fresh snapshot becomes the target instead of
            // the stale stored copy.
            val storedBeforeSwitch = all.map {
                if (it.id == current.id) it.copy(
                    mode = SettingsSharedPrefs.getTheme(c),
                    color = AppAppearance.seed(c)
                ) else it
            }
            val restoreTarget = if (id == current.id)
                storedBeforeSwitch.first { it.id == id } else next
            val restored = restoreTarget.color?.let { AppAppearance.normalize(it) }
            val refreshed = storedBeforeSwitch.map {
                if (it.id == id) it.copy(color = restored) else it
            }
            // The target's normalized color is stored on it, and its mode and color are written as
            // the new appearance under the new active id.
            write(c, refreshed, id, restoreTarget.mode to restored)
        }
    }

    fun next(c: Context): Profile {
        val profiles = list(c)
        // Wraps around: with three profiles and the active one at index 2, (2+1)%3 gives 0.
        return profiles[(profiles.indexOfFirst { it.id == active(c).id } + 1) % profiles.size]
    }

    @Synchronized fun move(c: Context, id: String, delta: Int) {
        val profiles = list(c).toMutableList()
        val from = profiles.indexOfFirst { it.id == id }
        val to = from + delta
        // An unknown id or an out-of-range target does nothing. For example, delta -1 at index 0
        // gives -1 and nothing changes.
        if (from >= 0 && to in profiles.indices) {
            Collections.swap(profiles, from, to)
            write(c, profiles)
        }
    }

    @Synchronized fun delete(c: Context, id: String) {
        require(id != ALL)
        // Deleting the active profile first switches to ALL. This throws
        // ProfileAuthenticationRequired if ALL is not authorized, and then nothing is deleted.
        if (active(c).id == id) activate(c, ALL)
        write(c, list(c).filter { it.id != id })
        // Security and navigation state for the id are dropped after the list is written.
        ProfileSecurity.forget(c, id)
        NavigationCustomization.forget(c, id)
    }
}
