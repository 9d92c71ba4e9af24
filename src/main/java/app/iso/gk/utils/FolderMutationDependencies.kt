package app.iso.gk.utils

import app.iso.gk.repositories.FavoritesRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** What a folder rename needs from the app graph outside any injected class. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface FolderMutationDependencies {
    fun favorites(): FavoritesRepository
}
