package app.iso.gk.utils

/** Progress of setting a wallpaper, published by ImageWallpaperViewModel. */
enum class WallpaperState { ON_START, ON_COMPLETE, ON_ERROR }
