package app.iso.gk.sync

/** A device name as stored and shown: no control characters, single spaces, at most 48 characters. */
fun cleanSyncDeviceName(value: String): String =
    value.replace(Regex("\\s+"), " ").filterNot(Char::isISOControl).trim().take(48).trim()

@JvmName("cleanedSyncDeviceName")
fun String.cleanSyncDeviceName(): String = cleanSyncDeviceName(this)

/** A single folder name that can be created under a chosen location. */
fun validSyncFolderName(name: String): Boolean =
    name.isNotBlank() && name == name.trim() && name != "." && name != ".." &&
        name.none { it == '/' || it == '\u0000' || it.isISOControl() } && name.toByteArray().size <= 255

/** Whether the chosen folder already is the receiving folder of that name. */
fun selectedIsReceivingFolder(folderName: String, name: String): Boolean = folderName == name
