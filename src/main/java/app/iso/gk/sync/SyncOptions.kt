/*
 * Holds the sync settings for a folder and decides which relative paths and directories a sync
 * includes. A file path passes only if it survives the subfolder rule and the hidden-segment rule.
 * When a name filter is set, the file's last path segment must also match one of the filter's
 * wildcard patterns. saved and read convert the settings to and from a plain map.
 */
package app.iso.gk.sync

data class SyncOptions(
  val excludeHidden: Boolean = false,
  val excludeSubfolders: Boolean = false,
  val deleteEmpty: Boolean = false,
  val instant: Boolean = false,
  val permanent: Boolean = false,
  val nameFilter: String = ""
) {
  /**
   * Each semicolon-separated entry becomes an anchored, case-insensitive regex, and blank entries
   * are dropped. '*' matches any run, '?' matches one character and all other characters match
   * literally, so "*.JPG" matches photo.jpg.
   */
  private val namePatterns by lazy {
    nameFilter
      .split(';')
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .map { filter ->
        val pattern = buildString {
          append('^')
          filter.forEach { value ->
            append(
              when (value) {
                '*' -> ".*"
                '?' -> "."
                else -> Regex.escape(value.toString())
              }
            )
          }
          append('$')
        }
        Regex(pattern, RegexOption.IGNORE_CASE)
      }
  }

  fun includes(path: String): Boolean {
    // Any slash means the path lies below the root, so subfolder exclusion rejects it.
    if (excludeSubfolders && path.contains('/')) return false
    if (!includesHiddenPath(path)) return false
    val name = path.substringAfterLast('/')
    return if (namePatterns.isEmpty()) true else namePatterns.any { it.matches(name) }
  }

  /**
   * The root, given as an empty path, is always included; any other directory needs subfolders
   * allowed and no hidden segment.
   */
  fun includesDirectory(path: String): Boolean =
    path.isEmpty() || (!excludeSubfolders && includesHiddenPath(path))

  /**
   * A segment counts as hidden when it starts with a dot, as in ".env" or "a/.git/x".
   */
  private fun includesHiddenPath(path: String): Boolean =
    if (excludeHidden) !(path.startsWith('.') || path.contains("/.")) else true

  fun saved(): Map<String, Any> = mapOf(
    "excludeHidden" to excludeHidden,
    "excludeSubfolders" to excludeSubfolders,
    "deleteEmpty" to deleteEmpty,
    "permanent" to permanent,
    "instant" to instant,
    "nameFilter" to nameFilter
  )

  fun consentKey() = listOf(
    excludeHidden,
    excludeSubfolders,
    deleteEmpty,
    instant,
    permanent,
    nameFilter
  ).joinToString("|")

  companion object {
    // Only a value that is exactly true sets a flag; missing or non-Boolean entries give false,
    // and a non-String filter gives an empty one.
    fun read(value: Map<String, Any?>) = SyncOptions(
      excludeHidden = value["excludeHidden"] == true,
      excludeSubfolders = value["excludeSubfolders"] == true,
      deleteEmpty = value["deleteEmpty"] == true,
      permanent = value["permanent"] == true,
      instant = value["instant"] == true,
      nameFilter = value["nameFilter"] as? String ?: ""
    )
  }
}
