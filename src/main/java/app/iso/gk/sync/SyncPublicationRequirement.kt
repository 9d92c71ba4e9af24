package app.iso.gk.sync

/** Publication check that a sync prepare request asks of the destination storage. */
internal enum class SyncPublicationRequirement {
    NONE, CREATE, ATOMIC;

    fun requestFields(): Map<String, Any> {
        // NONE sends no prepare request, so callers must check before asking for fields.
        require(this != NONE)
        return mapOf("op" to "prepare", "checkPublication" to true,
            "atomicPublication" to (this == ATOMIC), "detail" to "Checking destination storage")
    }

    companion object {
        /**
         * atomicPublication is ignored unless checkPublication is also set.
         */
        fun read(flag: (String) -> Boolean): SyncPublicationRequirement =
            if (!flag("checkPublication")) NONE else if (flag("atomicPublication")) ATOMIC else CREATE
    }
}
