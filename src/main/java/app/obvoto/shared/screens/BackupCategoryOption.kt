package app.obvoto.shared.screens

/** Read-only category-selection description. */
data class BackupCategoryOption(
    val label: String,
    val checked: Boolean,
    val enabled: Boolean,
    val result: String? = null,
    val retry: (() -> Unit)? = null,
    val onChange: (Boolean) -> Unit,
)
