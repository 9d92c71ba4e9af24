package app.obvoto.shared.screens

class PhotoFilterDrawerItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw, as in the key and content lambdas.
        items[index]
        return null
    }
}
