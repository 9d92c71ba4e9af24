/*
 * Binds the shared GalleryWidget behavior to the "Notes" rendering kind.
 */
package app.iso.gk.widgets

class NotesWidget : GalleryWidget("Notes")
