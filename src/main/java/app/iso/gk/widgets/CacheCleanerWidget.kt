/*
 * Subclasses GalleryWidget, passing only the fixed string "CacheCleaner".
 */
package app.iso.gk.widgets

class CacheCleanerWidget : GalleryWidget("CacheCleaner")
