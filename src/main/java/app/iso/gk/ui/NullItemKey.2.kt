package app.iso.gk.ui

/** Default per-item value of the list: every item maps to null. */
private object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores the item; every call returns null whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
