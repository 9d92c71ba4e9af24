/*
 * Binds GalleryWidget to "Albums", the name the configuration screen re-renders.
 */
package app.iso.gk.widgets

class AlbumsWidget : GalleryWidget("Albums")
