/*
 * Implements the FavoriteCollection DAO on Room's SQLiteConnection API. Reads share queryAll,
 * which returns rows ordered by sortOrder; observe wraps it in LiveData that re-runs when the
 * FavoriteCollection table changes. Single-statement writes go through write, which prepares,
 * binds, steps once and closes on a write connection. assign and unassign change
 * favoriteCollectionId on favorites_table rows.
 */
package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.iso.gk.model.FavoriteCollection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteCollectionDAO_Impl(
  __db: RoomDatabase,
) : FavoriteCollectionDAO() {
  private val db: RoomDatabase = __db

  /**
   * INSERT OR REPLACE: a row that conflicts on a key is replaced rather than the insert failing.
   */
  private val __insertAdapterOfFavoriteCollection: EntityInsertAdapter<FavoriteCollection> = object : EntityInsertAdapter<FavoriteCollection>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorite_collections` (`id`,`name`,`normalizedName`,`createdAt`,`collapsed`,`sortOrder`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FavoriteCollection) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.normalizedName)
      statement.bindLong(4, entity.createdAt)
      // Booleans are stored as 1 or 0, and queryAll reads any nonzero value as true.
      statement.bindLong(5, if (entity.collapsed) 1L else 0L)
      statement.bindLong(6, entity.sortOrder)
    }
  }

  /**
   * false runs the query outside a transaction; the lambda runs again each time the tracker sees
   * the table change.
   */
  public override fun observe(): LiveData<List<FavoriteCollection>> =
    db.invalidationTracker.createLiveData(arrayOf("FavoriteCollection"), false) { _connection -> queryAll(_connection) }

  /**
   * The two flags ask for a read-only connection, not inside a transaction.
   */
  public override suspend fun all(): List<FavoriteCollection> = performSuspending(db, true, false) { _connection ->
    queryAll(_connection)
  }

  /**
   * Returns the matching row count, or 0 if the step yields no row.
   */
  protected override suspend fun exists(id: String): Int = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM FavoriteCollection WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * A write connection inside a transaction.
   */
  protected override suspend fun insertUnchecked(value: FavoriteCollection): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfFavoriteCollection.insert(_connection, value)
  }

  protected override suspend fun renameUnchecked(id: String, name: String, key: String): Unit =
    write("UPDATE FavoriteCollection SET name = ?, key = ? WHERE id = ?") { bindText(1, name); bindText(2, key); bindText(3, id) }

  protected override suspend fun collapseUnchecked(id: String, collapsed: Boolean): Unit =
    write("UPDATE FavoriteCollection SET collapsed = ? WHERE id = ?") { bindLong(1, if (collapsed) 1L else 0L); bindText(2, id) }

  protected override suspend fun remove(id: String): Unit =
    write("DELETE FROM FavoriteCollection WHERE id = ?") { bindText(1, id) }

  protected override suspend fun collapseAllUnchecked(collapsed: Boolean): Unit =
    write("UPDATE FavoriteCollection SET collapsed = ?") { bindLong(1, if (collapsed) 1L else 0L) }

  protected override suspend fun setPosition(id: String, position: Long): Unit =
    write("UPDATE FavoriteCollection SET sortOrder = ? WHERE id = ?") { bindLong(1, position); bindText(2, id) }

  protected override suspend fun assign(ids: List<Long>, collection: String?) {
    // One placeholder per id, e.g. three ids give IN (?,?,?). Slot 1 is the collection, so the ids
    // bind from slot 2.
    val _sql = StringBuilder("UPDATE favorites_table SET favoriteCollectionId = ? WHERE id IN (").also { appendPlaceholders(it, ids.size) }.append(")")
    write(_sql.toString()) {
      // A null collection clears the assignment of the listed favorites.
      if (collection == null) bindNull(1) else bindText(1, collection)
      ids.forEachIndexed { _index, _id -> bindLong(_index + 2, _id) }
    }
  }

  protected override suspend fun unassign(id: String): Unit =
    write("UPDATE favorites_table SET favoriteCollectionId = NULL WHERE favoriteCollectionId = ?") { bindText(1, id) }

  /**
   * bind runs with the statement as its receiver, so callers write bindText(1, ...) directly. The
   * statement is closed even when binding or stepping throws.
   */
  private suspend fun write(_sql: String, bind: SQLiteStatement.() -> Unit): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bind()
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun queryAll(_connection: SQLiteConnection): List<FavoriteCollection> {
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM FavoriteCollection ORDER BY sortOrder ASC")
    try {
      // Columns are found by name, so column order in the table does not matter; a missing column
      // throws.
      val _id = getColumnIndexOrThrow(_stmt, "id")
      val _name = getColumnIndexOrThrow(_stmt, "name")
      val _key = getColumnIndexOrThrow(_stmt, "key")
      val _createdAt = getColumnIndexOrThrow(_stmt, "createdAt")
      val _collapsed = getColumnIndexOrThrow(_stmt, "collapsed")
      val _sortOrder = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _result: MutableList<FavoriteCollection> = mutableListOf()
      while (_stmt.step()) {
        _result.add(FavoriteCollection(_stmt.getText(_id), _stmt.getText(_name), _stmt.getText(_key),
            _stmt.getLong(_createdAt), _stmt.getLong(_collapsed) != 0L, _stmt.getLong(_sortOrder)))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * This DAO declares no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
