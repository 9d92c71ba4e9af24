/*
 * Builds SyncOptions from JSON and chooses the options that apply to a folder. The top-level json
 * function writes the same six keys that read parses back.
 */
package app.iso.gk.sync

import org.json.JSONObject

object SyncOptionsJson {
  fun read(value: JSONObject?) =
    SyncOptions(
      excludeHidden = value?.optBoolean("excludeHidden") ?: false,
      excludeSubfolders = value?.optBoolean("excludeSubfolders") ?: false,
      deleteEmpty = value?.optBoolean("deleteEmpty") ?: false,
      instant = value?.optBoolean("instant") ?: false,
      permanent = value?.optBoolean("permanent") ?: false,
      nameFilter = value?.optString("nameFilter") ?: ""
    )

  fun effective(config: JSONObject, folder: SyncFolders.Folder) =
    when {
      // A folder with a tool gets plain default options, and this check comes before its
      // useDefaults flag.
      folder.tool.isNotBlank() -> SyncOptions()
      // A missing syncDefaults object gives all-default options, because read maps null to false
      // and an empty filter.
      folder.useDefaults -> read(config.optJSONObject("syncDefaults"))
      else -> folder.options
    }
}

/** The stored form that [SyncOptionsJson.read] reads back. */
fun json(options: SyncOptions): JSONObject = JSONObject()
  .put("excludeHidden", options.excludeHidden).put("excludeSubfolders", options.excludeSubfolders)
  .put("deleteEmpty", options.deleteEmpty).put("instant", options.instant)
  .put("permanent", options.permanent).put("nameFilter", options.nameFilter)

@JvmName("optionsJson")
fun SyncOptions.json(): JSONObject = json(this)
