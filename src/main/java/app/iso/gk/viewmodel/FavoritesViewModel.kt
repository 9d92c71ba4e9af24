/*
 * A Hilt view model that exposes favorited media items and favorite collections as LiveData and
 * passes changes on to a repository and a collection DAO. Collection names are checked and
 * normalized through FavoriteCollectionNames before any write. The suspend methods finish their
 * DAO call before returning, so callers can await them and catch a failed name check. The other
 * methods launch in viewModelScope and return at once, and that work is cancelled when the view
 * model is cleared.
 */
package app.iso.gk.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.iso.gk.database.FavoriteCollectionDAO
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.utils.FavoriteCollectionNames
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val favoritesRepository: FavoritesRepository,
    private val collectionsDAO: FavoriteCollectionDAO
) : ViewModel() {
    val favorites: LiveData<List<MediaItemObj>> = favoritesRepository.getFavorites()
    val collections: LiveData<List<FavoriteCollection>> = collectionsDAO.observe()


    suspend fun createCollection(name: String): String {
        // require throws IllegalArgumentException before any id is made or row written, so an
        // invalid name leaves the DAO untouched and the caller must handle the exception.
        require(FavoriteCollectionNames.valid(name)) { "Use 1–80 characters and a name other than Uncollected" }
        val id = UUID.randomUUID().toString()
        // The stored name is the cleaned form, while the key is derived from the raw name, and the
        // current time fills the last field.
        collectionsDAO.append(FavoriteCollection(id, FavoriteCollectionNames.clean(name), FavoriteCollectionNames.key(name), System.currentTimeMillis()))
        return id
    }

    suspend fun renameCollection(id: String, name: String) {
        require(FavoriteCollectionNames.valid(name)) { "Use 1–80 characters and a name other than Uncollected" }
        // Uses the same check and the same clean and key derivation as creation, so renamed rows
        // match newly created ones.
        collectionsDAO.rename(id, FavoriteCollectionNames.clean(name), FavoriteCollectionNames.key(name))
    }

    fun reorderCollections(ids: List<String>) = viewModelScope.launch { collectionsDAO.reorder(ids) }

    suspend fun deleteCollection(id: String) {
        collectionsDAO.delete(id)
    }

    suspend fun moveToCollection(ids: List<Long>, id: String?) {
        collectionsDAO.move(ids, id)
    }

    fun collapseCollection(id: String, collapsed: Boolean) = viewModelScope.launch { collectionsDAO.collapse(id, collapsed) }

    fun collapseAllCollections(collapsed: Boolean) = viewModelScope.launch { collectionsDAO.collapseAll(collapsed) }

    /**
     * Changes the caller's object in place by setting timestampFavorite before the insert.
     */
    fun toggleFavorite(mediaItemObj: MediaItemObj) = viewModelScope.launch {
        if (favoritesRepository.isFavorite(mediaItemObj.id)) {
            favoritesRepository.delete(mediaItemObj)
        } else {
            mediaItemObj.timestampFavorite = System.currentTimeMillis()
            favoritesRepository.insert(mediaItemObj)
        }
    }

    /**
     * Inserts only when the item is absent, so an existing favorite keeps its original timestamp.
     */
    fun ensureFavorite(mediaItemObj: MediaItemObj) = viewModelScope.launch {
        if (!favoritesRepository.isFavorite(mediaItemObj.id)) {
            mediaItemObj.timestampFavorite = System.currentTimeMillis()
            favoritesRepository.insert(mediaItemObj)
        }
    }

    /**
     * Each item is compared with its current state, and items already in the wanted state are
     * skipped. With favorite=true, a liked item A and an unliked item B, only B is inserted, as a
     * copy, which leaves the caller's B unchanged.
     */
    fun setMusicFavorites(items: List<MediaItemObj>, favorite: Boolean) = viewModelScope.launch {
        items.forEach { item ->
            val liked = favoritesRepository.isFavorite(item.id)
            if (favorite && !liked) favoritesRepository.insert(item.copy(timestampFavorite = System.currentTimeMillis()))
            if (!favorite && liked) favoritesRepository.delete(item)
        }
    }

    /**
     * Unlike ensureFavorite, this inserts without checking whether the item is already present and
     * always resets the timestamp.
     */
    fun insertFavorite(mediaItemObj: MediaItemObj) = viewModelScope.launch {
        mediaItemObj.timestampFavorite = System.currentTimeMillis()
        favoritesRepository.insert(mediaItemObj)
    }

    /**
     * Returns Unit rather than the Job, so callers cannot join this deletion.
     */
    fun deleteFavorite(mediaItemObj: MediaItemObj) {
        viewModelScope.launch {
            if (favoritesRepository.isFavorite(mediaItemObj.id)) {
                favoritesRepository.delete(mediaItemObj)
            }
        }
    }
}
