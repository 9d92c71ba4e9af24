/*
 * Builds the Room database that stores favorite media items, favorite collections and favorite
 * mutation records, and hands out one DAO of each kind. The open delegate creates the schema on a
 * fresh file: three tables, a unique index, and two views whose INSTEAD OF triggers turn view
 * writes into base-table writes. On later opens it checks the live tables against the expected
 * column and index layout. The invalidation tracker maps each view onto its base table, so a
 * change to a table also notifies queries that read through the view. DAOs are built lazily around
 * this instance and share its connections.
 */
package app.iso.gk.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint")
public class GalleryDatabase_Impl : GalleryDatabase() {
  /**
   * Each DAO is built on the first read of its public property and then reused, so all callers get
   * the same instance bound to this database.
   */
  private val _favoriteRecoveryDAO: Lazy<FavoriteRecoveryDAO> = lazy {
    FavoriteRecoveryDAO_Impl(this)
  }

  private val _favoriteCollectionDAO: Lazy<FavoriteCollectionDAO> = lazy {
    FavoriteCollectionDAO_Impl(this)
  }

  private val _favoriteDAO: Lazy<FavoriteDAO> = lazy {
    FavoriteDAO_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 6. The first hash is the same value createAllTables writes into
    // room_master_table, and the stored value is compared with it when the database opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "2041b40462242bb5d78c0ea56c2b5d8f", "c35538709ff6d29974fba63544ef1275") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id column is a plain INTEGER PRIMARY KEY, so rows keep whatever id the caller
        // supplies.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites_table` (`id` INTEGER NOT NULL, `uri` TEXT, `nameRaw` TEXT, `folderName` TEXT, `folderPath` TEXT, `size` INTEGER NOT NULL, `mediaType` INTEGER NOT NULL, `mimeType` TEXT, `duration` INTEGER NOT NULL, `dateAdded` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, `timestampFavorite` INTEGER NOT NULL, `name` TEXT NOT NULL, `favoriteCollectionId` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_collections` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `collapsed` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Because this index is unique, a second collection with the same normalizedName fails its
        // insert or update with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorite_collections_normalizedName` ON `favorite_collections` (`normalizedName`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_mutations` (`id` INTEGER NOT NULL, `revision` TEXT NOT NULL, `owner` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // FavoriteCollectionDAO's queries name FavoriteCollection (key for normalizedName) and
        // Favorites (collection for favoriteCollectionId): views over the two tables, whose
        // triggers write the changes through.
        connection.execSQL("CREATE VIEW IF NOT EXISTS `FavoriteCollection` AS SELECT id, name, normalizedName AS `key`, createdAt, collapsed, sortOrder FROM favorite_collections")
        // The update trigger writes the view's key back into normalizedName, so it is bound by the
        // unique index above. createdAt is not written, so it keeps its original value.
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS favorite_collection_view_update INSTEAD OF UPDATE ON `FavoriteCollection` BEGIN UPDATE favorite_collections SET name = NEW.name, normalizedName = NEW.`key`, collapsed = NEW.collapsed, sortOrder = NEW.sortOrder WHERE id = OLD.id; END")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS favorite_collection_view_delete INSTEAD OF DELETE ON `FavoriteCollection` BEGIN DELETE FROM favorite_collections WHERE id = OLD.id; END")
        // The view exposes only id and favoriteCollectionId (renamed to collection). The trigger
        // below lets an update of collection move a favorite into another collection or out of
        // one.
        connection.execSQL("CREATE VIEW IF NOT EXISTS `Favorites` AS SELECT id, favoriteCollectionId AS collection FROM favorites_table")
        connection.execSQL("CREATE TRIGGER IF NOT EXISTS favorites_view_update INSTEAD OF UPDATE ON `Favorites` BEGIN UPDATE favorites_table SET favoriteCollectionId = NEW.collection WHERE id = OLD.id; END")
        // Room reads the hash stored in row 42 to tell whether an existing file matches this
        // schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2041b40462242bb5d78c0ea56c2b5d8f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Dropping a view also drops the triggers defined on it. The views go first so that none
        // is left pointing at a dropped table.
        connection.execSQL("DROP VIEW IF EXISTS `FavoriteCollection`")
        connection.execSQL("DROP VIEW IF EXISTS `Favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites_table`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_collections`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_mutations`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts table-change tracking on the connection that is being opened.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step. With no FTS tables in this schema, it finds no triggers
        // to remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is read from the live connection and compared with the expected TableInfo. The
      // check stops at the first table that differs, and only the three tables are compared, not
      // the views.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFavoritesTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are column name, declared type, not-null flag, primary-key position (1
        // marks the only key column), default value and origin.
        _columnsFavoritesTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("uri", TableInfo.Column("uri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("nameRaw", TableInfo.Column("nameRaw", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("folderName", TableInfo.Column("folderName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("folderPath", TableInfo.Column("folderPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("size", TableInfo.Column("size", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("mediaType", TableInfo.Column("mediaType", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("duration", TableInfo.Column("duration", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("dateAdded", TableInfo.Column("dateAdded", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("dateModified", TableInfo.Column("dateModified", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("timestampFavorite", TableInfo.Column("timestampFavorite",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("favoriteCollectionId", TableInfo.Column("favoriteCollectionId",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // These sets stay empty, so validation passes only if the stored table also has no foreign
        // keys and no indices.
        val _foreignKeysFavoritesTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoritesTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoritesTable: TableInfo = TableInfo("favorites_table", _columnsFavoritesTable,
            _foreignKeysFavoritesTable, _indicesFavoritesTable)
        val _existingFavoritesTable: TableInfo = read(connection, "favorites_table")
        if (!_infoFavoritesTable.equals(_existingFavoritesTable)) {
          // The message names the table and its model class, followed by the expected and the
          // found structure, so a mismatch shows which columns differ.
          return ValidationResult(false, """
              |favorites_table(app.iso.gk.model.MediaItemObj).
              | Expected:
              |""".trimMargin() + _infoFavoritesTable + """
              |
              | Found:
              |""".trimMargin() + _existingFavoritesTable)
        }
        val _columnsFavoriteCollections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteCollections.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("normalizedName", TableInfo.Column("normalizedName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("collapsed", TableInfo.Column("collapsed", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default "0" must match the DEFAULT 0 clause in createAllTables. Without it,
        // a freshly created database would fail its own check.
        _columnsFavoriteCollections.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteCollections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteCollections: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique, on normalizedName ascending, which matches the CREATE UNIQUE INDEX statement
        // above.
        _indicesFavoriteCollections.add(TableInfo.Index("index_favorite_collections_normalizedName",
            true, listOf("normalizedName"), listOf("ASC")))
        val _infoFavoriteCollections: TableInfo = TableInfo("favorite_collections",
            _columnsFavoriteCollections, _foreignKeysFavoriteCollections,
            _indicesFavoriteCollections)
        val _existingFavoriteCollections: TableInfo = read(connection, "favorite_collections")
        if (!_infoFavoriteCollections.equals(_existingFavoriteCollections)) {
          return ValidationResult(false, """
              |favorite_collections(app.iso.gk.model.FavoriteCollection).
              | Expected:
              |""".trimMargin() + _infoFavoriteCollections + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteCollections)
        }
        val _columnsFavoriteMutations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteMutations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteMutations.put("revision", TableInfo.Column("revision", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteMutations.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteMutations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteMutations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoriteMutations: TableInfo = TableInfo("favorite_mutations",
            _columnsFavoriteMutations, _foreignKeysFavoriteMutations, _indicesFavoriteMutations)
        val _existingFavoriteMutations: TableInfo = read(connection, "favorite_mutations")
        if (!_infoFavoriteMutations.equals(_existingFavoriteMutations)) {
          return ValidationResult(false, """
              |favorite_mutations(app.iso.gk.database.FavoriteMutation).
              | Expected:
              |""".trimMargin() + _infoFavoriteMutations + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteMutations)
        }
        // All three tables matched, so the database opens without a mismatch error.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables; the two views of FavoriteCollectionDAO map onto their base tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Keys are lower-cased view names. A write to favorite_collections or favorites_table also
    // invalidates observers of FavoriteCollection or Favorites.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    _viewTables.put("favoritecollection", setOf("favorite_collections"))
    _viewTables.put("favorites", setOf("favorites_table"))
    // Only these three tables are watched for changes.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites_table",
        "favorite_collections", "favorite_mutations")
  }

  public override fun clearAllTables() {
    // Deletes all rows from the three tables. The false tells Room there are no foreign keys to
    // account for while clearing. room_master_table is not listed, so the schema hash stays in
    // place.
    super.performClear(false, "favorites_table", "favorite_collections", "favorite_mutations")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists, for each DAO type, the type converter classes its implementation needs. Room checks
    // these against the converters supplied when the database is built.
    _typeConvertersMap.put(FavoriteRecoveryDAO::class,
        FavoriteRecoveryDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteCollectionDAO::class,
        FavoriteCollectionDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDAO::class, FavoriteDAO_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are registered, so every version change needs migrations supplied when
   * the database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The list stays empty, matching the empty spec set above.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each property returns the single lazily built DAO.
   */
  public override val favoriteRecoveryDAO: FavoriteRecoveryDAO get() = _favoriteRecoveryDAO.value

  public override val favoriteCollectionDAO: FavoriteCollectionDAO get() = _favoriteCollectionDAO.value

  public override val favoriteDAO: FavoriteDAO get() = _favoriteDAO.value
}
