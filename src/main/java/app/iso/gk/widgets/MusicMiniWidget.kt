/*
 * Binds the shared GalleryWidget behavior to the "MusicMini" rendering kind.
 */
package app.iso.gk.widgets

class MusicMiniWidget : GalleryWidget("MusicMini")
