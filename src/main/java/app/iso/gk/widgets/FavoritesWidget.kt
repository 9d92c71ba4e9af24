/*
 * Subclasses GalleryWidget, passing only the fixed string "Favorites".
 */
package app.iso.gk.widgets

class FavoritesWidget : GalleryWidget("Favorites")
