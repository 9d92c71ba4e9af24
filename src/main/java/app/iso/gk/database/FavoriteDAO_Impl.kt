/*
 * Implements FavoriteDAO over favorites_table on Room's SQLiteConnection API. Every row read goes
 * through queryList, which binds any Long arguments in order and maps rows with readMediaItems. A
 * single UriConverters turns the uri column into text and back. favorites lists the oldest
 * favorite first and widgetFavorites lists the newest first. Writes run on write connections, and
 * updateRenamedFavorite runs the interface's default body inside one transaction.
 */
package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.iso.gk.model.MediaItemObj
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteDAO_Impl(
  __db: RoomDatabase,
) : FavoriteDAO {
  private val db: RoomDatabase = __db

  private val __uriConverters: UriConverters = UriConverters()

  private val __insertAdapterOfMediaItemObj: EntityInsertAdapter<MediaItemObj> = object : EntityInsertAdapter<MediaItemObj>() {
    // A row that conflicts on a key is replaced rather than the insert failing.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites_table` (`id`,`uri`,`nameRaw`,`folderName`,`folderPath`,`size`,`mediaType`,`mimeType`,`duration`,`dateAdded`,`dateModified`,`timestampFavorite`,`name`,`favoriteCollectionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MediaItemObj) {
      statement.bindLong(1, entity.id)
      // The uri is always bound as text; nullable strings go through bindNullable, which binds SQL
      // NULL.
      statement.bindText(2, __uriConverters.toString(entity.uri))
      bindNullable(statement, 3, entity.nameRaw)
      bindNullable(statement, 4, entity.folderName)
      bindNullable(statement, 5, entity.folderPath)
      statement.bindLong(6, entity.size)
      // The Int mediaType is widened to Long here and narrowed back with toInt in readMediaItems.
      statement.bindLong(7, entity.mediaType.toLong())
      bindNullable(statement, 8, entity.mimeType)
      statement.bindLong(9, entity.duration)
      statement.bindLong(10, entity.dateAdded)
      statement.bindLong(11, entity.dateModified)
      statement.bindLong(12, entity.timestampFavorite)
      statement.bindText(13, entity.name)
      bindNullable(statement, 14, entity.favoriteCollectionId)
    }
  }

  private val __deleteAdapterOfMediaItemObj: EntityDeleteOrUpdateAdapter<MediaItemObj> = object : EntityDeleteOrUpdateAdapter<MediaItemObj>() {
    // Deletes by id only; no other field of the passed object is used.
    protected override fun createQuery(): String = "DELETE FROM `favorites_table` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: MediaItemObj) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * A getter, so each access builds a new LiveData tied to favorites_table.
   */
  public override val favorites: LiveData<List<MediaItemObj>>
    get() = db.invalidationTracker.createLiveData(arrayOf("favorites_table"), false) { _connection ->
      queryList(_connection, "SELECT * FROM favorites_table ORDER BY timestampFavorite ASC")
    }

  public override suspend fun all(): List<MediaItemObj> = performSuspending(db, true, false) { _connection ->
    queryList(_connection, "SELECT * FROM favorites_table")
  }

  /**
   * The first matching row, or null when there is none.
   */
  public override suspend fun find(id: Long): MediaItemObj? = performSuspending(db, true, false) { _connection ->
    queryList(_connection, "SELECT * FROM favorites_table WHERE id = ?", id).firstOrNull()
  }

  public override suspend fun isFavorite(mediaItemId: Long): Boolean = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT EXISTS(SELECT 1 FROM favorites_table WHERE id = ?)")
    try {
      _stmt.bindLong(1, mediaItemId)
      // EXISTS yields 0 or 1; if no row comes back, the item also counts as not a favorite.
      _stmt.step() && _stmt.getLong(0) != 0L
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun insert(mediaItemObj: MediaItemObj): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfMediaItemObj.insert(_connection, mediaItemObj)
  }

  public override suspend fun delete(mediaItemObj: MediaItemObj): Unit = performSuspending(db, false, true) { _connection ->
    __deleteAdapterOfMediaItemObj.handle(_connection, mediaItemObj)
  }

  /**
   * The whole default body runs in one transaction, so its steps commit together or not at all.
   */
  public override suspend fun updateRenamedFavorite(oldId: Long, updated: MediaItemObj): Unit = performInTransactionSuspending(db) {
    super@FavoriteDAO_Impl.updateRenamedFavorite(oldId, updated)
  }

  public override suspend fun widgetFavorites(): List<MediaItemObj> = performSuspending(db, true, false) { _connection ->
    queryList(_connection, "SELECT * FROM favorites_table ORDER BY timestampFavorite DESC")
  }

  private fun queryList(_connection: SQLiteConnection, _sql: String, vararg _args: Long): List<MediaItemObj> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Arguments bind to slots 1, 2, ... in the order given; the queries here pass at most one.
      _args.forEachIndexed { _index, _arg -> _stmt.bindLong(_index + 1, _arg) }
      return readMediaItems(_stmt, __uriConverters)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    internal fun bindNullable(statement: SQLiteStatement, index: Int, value: String?) {
      if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    }

    /**
     * Every row of a SELECT * on favorites_table, columns found by name.
     */
    internal fun readMediaItems(_stmt: SQLiteStatement, converters: UriConverters): List<MediaItemObj> {
      val _columns = listOf("id", "uri", "nameRaw", "folderName", "folderPath", "size", "mediaType", "mimeType",
          "duration", "dateAdded", "dateModified", "timestampFavorite", "name", "favoriteCollectionId")
          .map { getColumnIndexOrThrow(_stmt, it) }
      // Numbers index the column list above, e.g. 13 is favoriteCollectionId; text gives null for
      // SQL NULL.
      fun text(column: Int): String? = if (_stmt.isNull(_columns[column])) null else _stmt.getText(_columns[column])
      fun long(column: Int): Long = _stmt.getLong(_columns[column])
      val _result: MutableList<MediaItemObj> = mutableListOf()
      while (_stmt.step()) {
        // A null name becomes an empty string, while nameRaw, the folder fields, mimeType and
        // favoriteCollectionId stay null.
        _result.add(MediaItemObj(long(0), converters.fromString(text(1)), text(2), text(3), text(4), long(5),
            long(6).toInt(), text(7), long(8), long(9), long(10), long(11), text(12).orEmpty(), text(13)))
      }
      return _result
    }
  }
}
