package app.iso.gk.widgets

import app.iso.gk.database.GalleryDatabase
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Widgets are not Hilt entry points, so they reach the favorites database through this. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface WidgetDatabase {
    fun database(): GalleryDatabase
}
