package app.iso.gk.utils

/** How a duplicate scan compares files, in the order the setup screens show them. */
enum class DuplicateScanComparison(val label: String) {
    METADATA("Name or size"),
    CONTENT("Contents")
}
