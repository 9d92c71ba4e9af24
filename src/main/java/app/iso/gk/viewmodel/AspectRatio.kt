package app.iso.gk.viewmodel

/** Shape of the merge canvas. */
enum class AspectRatio {
    RATIO_9_16,
    RATIO_16_9,
}
