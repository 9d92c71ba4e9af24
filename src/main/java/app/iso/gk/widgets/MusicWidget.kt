/*
 * Binds the shared GalleryWidget behavior to the "Music" rendering kind.
 */
package app.iso.gk.widgets

class MusicWidget : GalleryWidget("Music")
