/*
 * Binds the shared GalleryWidget behavior to the "Library" rendering kind.
 */
package app.iso.gk.widgets

class LibraryWidget : GalleryWidget("Library")
