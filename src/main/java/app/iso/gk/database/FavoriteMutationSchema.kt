/*
 * Creates a revision table keyed by favorite id, plus triggers on favorites_table that write a
 * fresh random revision after each insert, update or delete. It can also seed rows for favorites
 * already present. IF NOT EXISTS and INSERT OR IGNORE keep existing rows and triggers when install
 * runs again.
 */
package app.iso.gk.database

import androidx.sqlite.db.SupportSQLiteDatabase

object FavoriteMutationSchema {
    fun install(db: SupportSQLiteDatabase, seedExisting: Boolean = true) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS favorite_mutations (" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "revision TEXT NOT NULL, owner TEXT NOT NULL)"
        )
        if (seedExisting) db.execSQL(
            "INSERT OR IGNORE INTO favorite_mutations (id, revision, owner) " +
                "SELECT id, lower(hex(randomblob(16))), '' FROM favorites_table"
        )
        // Every change to a favorite gets a fresh revision with no owner
        for ((operation, row) in listOf("INSERT" to "NEW", "UPDATE" to "NEW", "DELETE" to "OLD")) {
            val name = operation.lowercase()
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS favorite_mutation_$name AFTER $operation ON favorites_table " +
                    "BEGIN INSERT OR REPLACE INTO favorite_mutations (id, revision, owner) " +
                    "VALUES ($row.id, lower(hex(randomblob(16))), ''); END"
            )
        }
    }
}
