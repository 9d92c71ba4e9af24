/*
 * Builds Quick Send payloads from two Android sources: installed launcher apps and Storage Access
 * Framework document trees. shareableAndroidApps lists the candidate apps. quickShareAndroidApp
 * copies an app's APK files into a fresh cache staging folder and exposes them as FileProvider
 * URIs. quickShareAndroidFolder walks a tree depth-first and returns document URIs with their
 * relative paths. Both suspending builders check for coroutine cancellation inside their loops and
 * throw with user-facing messages when a limit or a name conflict is hit.
 */
package app.iso.gk.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import app.iso.gk.sync.QuickSend
import app.iso.gk.sync.SyncPlan
import java.io.File
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Queries launcher activities, keeps one entry per package and sorts by case-insensitive label.
 */
fun shareableAndroidApps(context: Context): List<ShareableAndroidApp> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(intent, 0)
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .map { ShareableAndroidApp(it.loadLabel(pm).toString(), it.packageName, it) }
        .sortedBy { it.label.lowercase() }
}

suspend fun quickShareAndroidApp(context: Context, app: ShareableAndroidApp): QuickSend.Payload {
    // The base APK comes first, followed by any split APKs, so an app with splits yields several
    // files.
    val source = listOfNotNull(app.info.sourceDir) + app.info.splitSourceDirs.orEmpty()
    require(source.isNotEmpty()) { "This app’s APK is unavailable." }
    val root = File(context.cacheDir, "shared-documents/quick-apps").also {
        // Each call purges staging folders older than 48 hours (172,800,000 ms), so leftovers from
        // earlier shares do not pile up.
        val cutoff = System.currentTimeMillis() - 172_800_000L
        it.listFiles().orEmpty().filter { c -> c.lastModified() < cutoff }.forEach(File::deleteRecursively)
    }
    // A random UUID folder keeps separate shares apart, and the call aborts if the folder cannot
    // be created.
    val staging = File(root, UUID.randomUUID().toString()).apply { check(mkdirs()) { "Could not prepare the app for sharing." } }
    try {
        val inputs = source.map(::File)
        require(inputs.all { it.isFile && it.canRead() && it.length() > 0L }) { "This app’s APK is unavailable." }
        val total = inputs.sumOf(File::length)
        // Caps the total at 4 GiB and keeps 64 MiB of free space after the copy; for example, 100
        // MiB of APKs needs more than 164 MiB usable.
        check(total <= 4_294_967_296L && total < staging.usableSpace - 64 * 1024 * 1024) {
            "There is not enough temporary storage to share this app."
        }
        val prefix = QuickSend.safeName(app.packageName)
        // A single APK is renamed after the package, while split APKs keep their own sanitized
        // names, which must still be distinct.
        val names = if (inputs.size == 1) listOf("$prefix.apk") else inputs.map { QuickSend.safeName(it.name) }
        check(names.distinct().size == names.size) { "The app contains conflicting APK names." }
        // Captured so the blocking copy loop inside map can check whether the calling coroutine
        // was cancelled.
        val callerContext = coroutineContext
        val uris = inputs.zip(names).map { (file, name) ->
            val out = File(staging, name)
            file.inputStream().use { input -> out.outputStream().use { output -> val b = ByteArray(128 * 1024); while (true) { callerContext.ensureActive(); val n = input.read(b); if (n < 0) break; output.write(b, 0, n) } } }
            // Matching lengths after the copy is the only check that the source did not change
            // mid-copy.
            check(file.length() == out.length()) { "The app changed while its APK was being prepared." }
            FileProvider.getUriForFile(context, "${context.packageName}.files", out)
        }
        // Paths are given only for multi-APK apps and nest each file under the package-named
        // folder, for example "com.x/base.apk".
        return QuickSend.Payload(
            uris,
            null,
            true,
            if (inputs.size == 1) emptyList() else names.map { "$prefix/$it" },
        )
    } catch (e: Throwable) {
        // Any failure, including cancellation, removes the partial staging folder before the
        // exception is rethrown.
        staging.deleteRecursively()
        throw e
    }
}

suspend fun quickShareAndroidFolder(context: Context, tree: Uri): QuickSend.Payload {
    val resolver = context.contentResolver
    val rootId = DocumentsContract.getTreeDocumentId(tree)
    // Uses the display name of the tree root, or "Shared folder" when the provider returns none or
    // a blank name.
    val rootName = resolver.query(DocumentsContract.buildDocumentUriUsingTree(tree, rootId), arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        .orEmpty().ifBlank { "Shared folder" }
    val root = QuickSend.safeName(rootName)
    val uris = mutableListOf<Uri>(); val paths = mutableListOf<String>(); val dirs = mutableSetOf<String>()
    val callerContext = coroutineContext

    fun walk(documentId: String, prefix: String, depth: Int) {
        callerContext.ensureActive()
        // Limits nesting to depth 64 and the whole walk to 5000 directories; dirs.add also rejects
        // a directory ID seen before, which stops cycles.
        require(depth < 64 && dirs.add(documentId) && dirs.size <= 5000) { "This folder tree is too large to share." }
        val query = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
        resolver.query(query, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null)?.use {
            val siblings = mutableSetOf<String>()
            while (it.moveToNext()) {
                callerContext.ensureActive()
                val documentChildId = it.getString(0); val name = QuickSend.safeName(it.getString(1).orEmpty())
                val path = "$prefix/$name"
                // Sibling names are compared in lowercase, so "A.txt" and "a.txt" in one folder
                // abort the walk, as does any path SyncPlan rejects.
                require(SyncPlan.validPath(path) && siblings.add(name.lowercase())) { "This folder has conflicting file names." }
                // Directories recurse immediately, and files are appended to both lists so uris
                // and paths stay index-aligned.
                if (it.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) walk(documentChildId, path, depth + 1)
                else {
                    // The 500-file cap counts files across the whole tree, not per folder.
                    check(uris.size < 500) { "Quick Share supports up to 500 files per transfer." }
                    uris += DocumentsContract.buildDocumentUriUsingTree(tree, documentChildId); paths += path
                }
            }
        } ?: error("Could not read the selected folder.")
    }
    walk(rootId, root, 0)
    // Refuses folders that contain no files, including trees made only of empty subfolders.
    require(uris.isNotEmpty()) { "The selected folder does not contain files to share." }
    return QuickSend.Payload(uris, null, true, paths)
}
