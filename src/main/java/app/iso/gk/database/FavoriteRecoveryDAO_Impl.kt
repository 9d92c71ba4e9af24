/*
 * Implements FavoriteRecoveryDAO against a RoomDatabase. Two insert adapters bind MediaItemObj and
 * FavoriteMutation fields into INSERT OR REPLACE statements, and each single-statement method
 * borrows a connection through performSuspending. recoverMutation runs the interface's default
 * body inside one transaction, so its read, check and writes commit or roll back together.
 */
package app.iso.gk.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.iso.gk.model.MediaItemObj
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteRecoveryDAO_Impl(
  __db: RoomDatabase,
) : FavoriteRecoveryDAO {
  private val db: RoomDatabase

  /**
   * Turns each item's uri into the text stored in the uri column.
   */
  private val __uriConverters: UriConverters = UriConverters()

  private val __insertAdapterOfMediaItemObj: EntityInsertAdapter<MediaItemObj>

  private val __insertAdapterOfFavoriteMutation: EntityInsertAdapter<FavoriteMutation>
  init {
    this.db = __db
    this.__insertAdapterOfMediaItemObj = object : EntityInsertAdapter<MediaItemObj>() {
      // The fourteen column names here fix the order of the placeholder indices bound below.
      // Adding or moving a column means renumbering every bind call.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites_table` (`id`,`uri`,`nameRaw`,`folderName`,`folderPath`,`size`,`mediaType`,`mimeType`,`duration`,`dateAdded`,`dateModified`,`timestampFavorite`,`name`,`favoriteCollectionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaItemObj) {
        statement.bindLong(1, entity.id)
        val _tmp: String? = __uriConverters.toString(entity.uri)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        // Nullable fields bind NULL when absent. The name and numeric fields are non-null and are
        // bound directly, with mediaType widened to Long.
        val _tmpNameRaw: String? = entity.nameRaw
        if (_tmpNameRaw == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpNameRaw)
        }
        val _tmpFolderName: String? = entity.folderName
        if (_tmpFolderName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFolderName)
        }
        val _tmpFolderPath: String? = entity.folderPath
        if (_tmpFolderPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpFolderPath)
        }
        statement.bindLong(6, entity.size)
        statement.bindLong(7, entity.mediaType.toLong())
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpMimeType)
        }
        statement.bindLong(9, entity.duration)
        statement.bindLong(10, entity.dateAdded)
        statement.bindLong(11, entity.dateModified)
        statement.bindLong(12, entity.timestampFavorite)
        statement.bindText(13, entity.name)
        val _tmpFavoriteCollectionId: String? = entity.favoriteCollectionId
        if (_tmpFavoriteCollectionId == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpFavoriteCollectionId)
        }
      }
    }
    this.__insertAdapterOfFavoriteMutation = object : EntityInsertAdapter<FavoriteMutation>() {
      // Replacing by id means recording a mutation overwrites any marker a trigger left for the
      // same favorite.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorite_mutations` (`id`,`revision`,`owner`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteMutation) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.revision)
        statement.bindText(3, entity.owner)
      }
    }
  }

  /**
   * The flags open a writable connection inside a transaction. REPLACE removes an existing row
   * with the same id before inserting.
   */
  public override suspend fun insert(mediaItemObj: MediaItemObj): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfMediaItemObj.insert(_connection, mediaItemObj)
  }

  public override suspend fun recordMutation(`value`: FavoriteMutation): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfFavoriteMutation.insert(_connection, `value`)
  }

  /**
   * super@ calls FavoriteRecoveryDAO's default body. A thrown error or failed check rolls the
   * whole transaction back, so no partial write or marker remains.
   */
  public override suspend fun recoverMutation(
    id: Long,
    expected: String?,
    operation: String,
    desired: MediaItemObj?,
  ): Unit = performInTransactionSuspending(db) {
    super@FavoriteRecoveryDAO_Impl.recoverMutation(id, expected, operation, desired)
  }

  public override suspend fun mutation(id: Long): FavoriteMutation? {
    val _sql: String = "SELECT * FROM favorite_mutations WHERE id = ?"
    // Opened read-only and without a transaction of its own.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name, so the order SELECT * returns does not matter. A missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _result: FavoriteMutation?
        if (_stmt.step()) {
          _result = FavoriteMutation(_stmt.getLong(_columnIndexOfId),_stmt.getText(_columnIndexOfRevision),_stmt.getText(_columnIndexOfOwner))
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun removeById(id: Long): Unit {
    val _sql: String = "DELETE FROM favorites_table WHERE id = ?"
    // Deleting an id with no row changes nothing and does not throw.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Needs no converters supplied from outside, because UriConverters is created directly above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
