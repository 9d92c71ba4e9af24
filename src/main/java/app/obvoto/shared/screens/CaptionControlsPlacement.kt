package app.obvoto.shared.screens

/** Where the word-caption controls are shown; the texts are their content descriptions. */
enum class CaptionControlsPlacement(val switchLabel: String, val slower: String, val faster: String) {
    ENTRY("Word captions", "Show words more slowly", "Show words faster"),
    TIMING("Word captions in timing", "Slower word timing", "Faster word timing"),
    MOTION("Word captions in motion", "Slower word motion", "Faster word motion"),
}
