/*
 * Converts one gallery profile's favorites and favorite collections to and from JSON sync records
 * keyed by random UUIDs, keeping an identity map from those UUIDs to local rows in a per-profile
 * file written through AtomicFile. snapshot exports collections and in-scope favorites, reusing or
 * minting identities; apply imports one record, copying a file attachment into a per-profile
 * import folder and verifying it against its SHA-256 name; remove and wasRemoved resolve an
 * identity back to its local row. snapshot, remove and apply hold FavoritePinPolicy.mediaLock and
 * call assertWritable first. The map is loaded once at construction and shared by every method.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.room.withTransaction
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FavoriteCollectionNames
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import app.iso.gk.utils.ProfileSecurity
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class FavoritesSyncData(
	private val context: Context,
	private val profile: String,
	database: GalleryDatabase? = null
) {
	/**
	 * Uses the injected database when given, otherwise asks Hilt for it through the Access entry
	 * point.
	 */
	private val db = database ?: EntryPointAccessors
		.fromApplication(context.applicationContext, Access::class.java)
		.galleryDatabase()
	private val favorites = db.favoriteDAO
	private val collections = db.favoriteCollectionDAO
	private val mappingFile = AtomicFile(File(context.filesDir, "tool-sync-state/$profile-favorites-identities.json"))
	/**
	 * Keys are sync ids; values hold entity "collection", or entity "file" with the local row id
	 * and uri. A missing file starts an empty map.
	 */
	private val mapping = if (mappingFile.baseFile.exists()) {
		JSONObject(String(mappingFile.openRead().use { it.readBytes() }, Charsets.UTF_8))
	} else JSONObject()

	/**
	 * Rewrites the whole map; mkdirs covers the first save, and failWrite discards the partial
	 * write before the error is rethrown.
	 */
	private fun saveMapping() {
		mappingFile.baseFile.parentFile!!.mkdirs()
		val stream = mappingFile.startWrite()
		runCatching {
			stream.write(mapping.toString().toByteArray(Charsets.UTF_8))
			mappingFile.finishWrite(stream)
		}.onFailure { mappingFile.failWrite(stream); throw it }
	}

	private fun assertWritable() {
		BackupReadOnly.requireWritable()
		// Throws IllegalStateException unless this profile is the active one and is authorized.
		check(GalleryProfiles.active(context).id == profile && ProfileSecurity.authorized(context, profile)) {
			"Open the Favorites profile to sync it"
		}
	}

	/**
	 * Collections are emitted before files. A collection id that is not a UUID throws and aborts
	 * the transaction, and the map is saved only after the transaction succeeds.
	 */
	suspend fun snapshot(): JSONArray = FavoritePinPolicy.mediaLock.withLock {
		assertWritable()
		JSONArray().also { out ->
			val scope = GalleryProfiles.scope(context)
			db.withTransaction {
				collections.all().forEach { collection ->
					require(runCatching { UUID.fromString(collection.id) }.isSuccess) { "Invalid collection identity" }
					mapping.put(collection.id, JSONObject().put("entity", "collection"))
					out.put(JSONObject()
						.put("id", collection.id).put("kind", "favorites").put("entity", "collection")
						.put("name", collection.name).put("createdAt", collection.createdAt)
						.put("sortOrder", collection.sortOrder))
				}
				// Keeps favorites whose folder the active profile scope allows, plus files earlier
				// imported into this profile's import root.
				favorites.all().filter {
					GalleryProfiles.allows(scope, it.folderPath) || isImportedFor(context, profile, it.folderPath)
				}.forEach { item ->
				val stable = mappingFor(item)
				// Each file record carries exactly one attachment that reuses the record's id.
				out.put(JSONObject()
					.put("id", stable).put("kind", "favorites").put("entity", "file")
					.put("collection", item.favoriteCollectionId ?: JSONObject.NULL)
					.put("timestamp", item.timestampFavorite).put("mediaType", item.mediaType)
					.put("mime", item.mimeType ?: "").put("duration", item.duration)
					.put("attachments", JSONArray().put(JSONObject().put("id", stable).put("kind", "file")
						.put("name", item.nameRaw ?: "File").put("uri", "${item.uri}"))))
				}
			}
			saveMapping()
		}
	}

	/**
	 * Scans all map entries for one with the same local id and uri; otherwise adds a fresh UUID,
	 * which the caller persists through saveMapping.
	 */
	private fun mappingFor(item: MediaItemObj): String {
		mapping.keys().asSequence().firstOrNull { id ->
			val stored = mapping.getJSONObject(id)
			stored.optString("entity") == "file" &&
				stored.optLong("localId") == item.id && stored.optString("uri") == "${item.uri}"
		}?.let { return it }
		val id = UUID.randomUUID().toString()
		mapping.put(id, JSONObject().put("entity", "file").put("localId", item.id).put("uri", "${item.uri}"))
		return id
	}

	/**
	 * Unknown ids give false. For a file, a missing row stringifies to "null", so it and a changed
	 * uri both count as removed.
	 */
	suspend fun wasRemoved(id: String): Boolean {
		val stored = mapping.optJSONObject(id) ?: return false
		if (stored.optString("entity") != "collection") {
			return favorites.find(stored.getLong("localId"))?.uri.toString() != stored.optString("uri")
		}
		return collections.all().none { it.id == id }
	}

	/**
	 * Unknown ids are ignored, and a file row is deleted only while its uri still matches, so a
	 * reused local id is left alone. The map entry is kept.
	 */
	suspend fun remove(id: String): Unit = FavoritePinPolicy.mediaLock.withLock {
		assertWritable()
		val stored = mapping.optJSONObject(id) ?: return
		db.withTransaction {
			if (stored.optString("entity") == "collection") {
				collections.delete(id)
			} else {
				val item = favorites.find(stored.getLong("localId")) ?: return@withTransaction
				if (item.uri.toString() == stored.optString("uri")) favorites.delete(item)
			}
		}
	}

	suspend fun apply(record: JSONObject): Unit = FavoritePinPolicy.mediaLock.withLock {
		assertWritable()
		val id = record.getString("id")
		require(runCatching { UUID.fromString(id) }.isSuccess)
		if (record.getString("entity") == "collection") {
			val name = FavoriteCollectionNames.clean(record.getString("name"))
			require(FavoriteCollectionNames.valid(name)) { "Invalid collection name" }
			val current = collections.all()
			// The unique name is worked out from the list read before the transaction starts.
			val uniqueName = uniqueCollectionName(name, id, current)
			db.withTransaction {
				if (current.any { it.id == id }) collections.rename(
					id, uniqueName, FavoriteCollectionNames.key(uniqueName)
				) else collections.append(FavoriteCollection(id, uniqueName,
					FavoriteCollectionNames.key(uniqueName), record.optLong("createdAt")))
			}
			mapping.put(id, JSONObject().put("entity", "collection"))
			saveMapping()
			return
		}
		check(record.getString("entity") == "file") { "Unknown favorite record" }
		val attachments = record.getJSONArray("attachments")
		// Exactly one attachment is accepted, and its path must name an existing local file whose
		// name is its hex digest.
		require(attachments.length() == 1)
		val attachment = attachments.getJSONObject(0)
		val source = File(attachment.getString("path"))
		require(source.isFile)
		val name = attachment.getString("name")
		// Rejecting separators, control characters and dot names keeps the target inside its
		// folder.
		require(name.isNotBlank() && name != "." && name != ".." &&
			!name.any { it == '/' || it == '\\' || it.isISOControl() }) { "Invalid favorite filename" }
		val existingMapping = mapping.optJSONObject(id)?.takeIf { it.optString("entity") == "file" }
		// An existing row is used only if the map marks the id as a file and the row still has the
		// recorded uri.
		val existing = existingMapping
			?.let { favorites.find(it.getLong("localId")) }
			?.takeIf { it.uri.toString() == existingMapping?.optString("uri") }
		// A null, blank or unknown collection id leaves the favorite outside any collection.
		val requestedCollection = record.optString("collection").takeUnless { record.isNull("collection") }
			?.takeIf { current -> current.isNotBlank() && collections.all().any { it.id == current } }
		// When the current content already hashes to the attachment's digest, only the collection
		// and timestamp change.
		val media = if (existing != null && sameBytes(source.name, existing)) {
			existing.copy(favoriteCollectionId = requestedCollection, timestampFavorite = record.optLong("timestamp"))
		} else {
			// The folder is importRoot/id/digest, so each content version of a record gets its own
			// directory.
			val folder = File(importRoot(context, profile), "$id/${source.name}").also { folder ->
				check(folder.isDirectory || folder.mkdirs())
			}
			val target = File(folder, name)
			// Fails when the canonical path differs, for example through a symbolic link.
			require(target.canonicalFile == target.absoluteFile)
			// An already present target is reused as is, since its folder name fixes its digest.
			if (!target.exists()) {
				// Copying into a temp file and renaming after the digest check means the target
				// never holds unverified bytes; the finally only cleans up a leftover temp.
				val temp = File.createTempFile(".import-", ".tmp", folder)
				try {
					// Attachment files are named by the SHA-256 hex digest of their content.
					val digest = MessageDigest.getInstance("SHA-256")
					DigestInputStream(source.inputStream(), digest).use { input -> temp.outputStream().use { output ->
						input.copyTo(output, 512 * 1024)
					} }
					check(digest.digest().joinToString("") { "%02x".format(it) } == source.name) {
						"Could not import favorite"
					}
					check(temp.renameTo(target)) { "Could not import favorite" }
				} finally { temp.delete() }
			}
			// New imports get a negative id derived from the record id, moved on past ids already in use.
			var mediaId = existing?.id ?: (UUID.fromString(id).mostSignificantBits or Long.MIN_VALUE)
			// Setting the sign bit makes the id negative, for example 0x1234…, which becomes
			// 0x9234…; on a clash the id is incremented until free.
			if (existing == null) while (favorites.find(mediaId) != null) mediaId++
			MediaItemObj(mediaId, Uri.fromFile(target), name, folder.name, folder.path,
				target.length(), record.optInt("mediaType"), record.optString("mime"),
				record.optLong("duration"), timestampFavorite = record.optLong("timestamp"),
				favoriteCollectionId = requestedCollection)
		}
		// The map is saved before the row is inserted.
		mapping.put(id, JSONObject().put("entity", "file").put("localId", media.id).put("uri", "${media.uri}"))
		saveMapping()
		// Pins stored under this media identity are purged before the row is written.
		PinStore.purgeMedia(context, listOf(MediaArrivals.identity(media)))
		favorites.insert(media)
	}

	/**
	 * Names compare by normalized key, ignoring the collection with this id. If another collection
	 * already uses "Trips" and the id starts with "3f2a9c10", the result is "Trips (3f2a9c10)",
	 * then "Trips (3f2a9c10-1)", "Trips (3f2a9c10-2)" and so on.
	 */
	private fun uniqueCollectionName(name: String, id: String, current: List<FavoriteCollection>): String {
		fun taken(candidate: String) = current.any {
			it.id != id && it.normalizedName == FavoriteCollectionNames.key(candidate)
		}
		if (!taken(name)) return name
		val suffix = " (${id.take(8)})"
		var candidate = "${name.take(59)}$suffix"
		var counter = 1
		while (taken(candidate)) {
			val next = " (${id.take(8)}-$counter)"
			candidate = "${name.take(50)}$next"
			counter++
		}
		return candidate
	}

	// Compares the SHA-256 hex digest of the existing item's content with the given name.
	private fun sameBytes(name: String, existing: MediaItemObj): Boolean {
		val digest = MessageDigest.getInstance("SHA-256")
		// Throws when the item has no uri. File uris are read directly, others through the content
		// resolver, and a null stream yields false.
		val uri = requireNotNull(existing.uri)
		fun update(stream: InputStream) = stream.use { input ->
			val buffer = ByteArray(512 * 1024)
			while (true) {
				val read = input.read(buffer)
				if (read < 0) break
				// Reads returning zero bytes add nothing to the digest.
				if (read > 0) digest.update(buffer, 0, read)
			}
		}
		update(if (uri.scheme == "file") {
			File(requireNotNull(uri.path)).inputStream()
		} else context.contentResolver.openInputStream(uri) ?: return false)
		return digest.digest().joinToString("") { "%02x".format(it) } == name
	}

	@EntryPoint
	@InstallIn(SingletonComponent::class)
	interface Access { fun galleryDatabase(): GalleryDatabase }

	companion object {
		private fun importRoot(c: Context, profile: String): File {
			// Only 1 to 100 letters, digits, underscores or hyphens are allowed, so the profile
			// cannot add path segments; anything else throws IllegalArgumentException.
			require(profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
			return File(c.filesDir.canonicalFile, "favorite-sync-files/$profile")
		}
		/**
		 * The trailing slash stops profile "p1" from matching paths under "p10". The root is built
		 * from the canonical files directory.
		 */
		fun isImportedFor(c: Context, profile: String, path: String?) =
			path != null && path.startsWith(importRoot(c, profile).path + "/")
	}
}
