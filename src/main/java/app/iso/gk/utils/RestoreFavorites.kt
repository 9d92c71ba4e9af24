package app.iso.gk.utils

import app.iso.gk.model.FavoriteCollection
import java.io.File
import java.util.UUID
import org.json.JSONArray

private suspend fun restoreFavorites(
    replace: Boolean,
    backup: SettingsBackup,
    staged: SettingsBackup.Staged,
    collectionIds: HashMap<String, String>,
    rollback: Boolean,
    resolver: SettingsBackup.Resolver
) {
    // Replace mode clears favorites and collections first, so only the backup's rows remain.
    if (replace) {
        backup.db.openHelper.writableDatabase.execSQL("DELETE FROM favorites_table")
        backup.db.openHelper.writableDatabase.execSQL("DELETE FROM favorite_collections")
    }
    val collections = backup.db.favoriteCollectionDAO.all().toMutableList()
    val collectionArray = JSONArray(File(staged.directory, "collections.json").readText())
    repeat(collectionArray.length()) { i ->
        val collection = collectionArray.getJSONObject(i)
        val name = collection.getString("name")
        require(FavoriteCollectionNames.valid(name)) { "Invalid collection" }
        val backupId = collection.getString("id")
        // Ids prefixed "system:" are refused, so a backup cannot claim them.
        require(backupId.isNotBlank() && !backupId.startsWith("system:")) { "Invalid collection" }
        val normalized = FavoriteCollectionNames.key(name)
        collection.put("normalizedName", normalized)
        val local = collections
            .firstOrNull { it.normalizedName == collection.getString("normalizedName") }
        // Reuse a local collection with the same normalized name; otherwise keep the backup id
        // unless an existing row already has it.
        val id = local?.id ?: if (collections.any { it.id == collection.getString("id") }) {
            UUID.randomUUID().toString()
        } else collection.getString("id")
        // Backup ids map to local ids so restored favorites join the right collection; unmapped
        // ids become null.
        collectionIds[collection.getString("id")] = id
        if (local == null) {
            // New collections go after the highest sortOrder; an empty table starts at 0.
            val sort = (collections.maxOfOrNull { item -> item.sortOrder } ?: -1L) + 1L
            val row = FavoriteCollection(
                id,
                name,
                normalized,
                collection.getLong("createdAt"),
                collection.optBoolean("collapsed"),
                sort
            )
            backup.db.favoriteCollectionDAO.insert(row)
            collections.add(row)
        }
    }
    val favorites = File(staged.directory, "favorites.jsonl")
    for (record in backup.trackedRecords(
        favorites,
        "Restoring favorites"
    )) {
        val item = backup.decode(record)
        // Items that do not resolve are skipped.
        val target = resolve(rollback, resolver, item) ?: continue
        // In merge mode an existing favorite is kept and the backup's copy skipped.
        if (!replace) {
            val existing = backup.db.favoriteDAO.find(
                target.id
            )
            if (existing != null) continue
        }
        backup.db.favoriteDAO.insert(
            target.copy(
                timestampFavorite = item.timestampFavorite,
                favoriteCollectionId = item.favoriteCollectionId?.let { oldId -> collectionIds[oldId] }
            )
        )
    }
}
