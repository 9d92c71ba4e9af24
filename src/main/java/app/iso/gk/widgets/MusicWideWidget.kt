/*
 * Binds the shared GalleryWidget behavior to the "MusicWide" rendering kind.
 */
package app.iso.gk.widgets

class MusicWideWidget : GalleryWidget("MusicWide")
