/*
 * Creates one new zip document inside a user-chosen document tree and tracks it in a JSON receipt
 * under the app's files directory. `create` collects document IDs that are already taken and
 * persists the receipt before asking the provider to create the document. It then records the
 * returned URI and rejects any ID that was already known. The returned object moves the receipt to
 * INCOMPLETE when its single output stream is opened and to VERIFIED when `verified` is called.
 * `openVerification` reopens the document for reading, with retries. Each state change rewrites
 * the whole receipt through `AtomicFile`.
 */
package app.iso.gk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Single external-document creator behind a durable UUID receipt and tree-scoped identity preflight. */
internal class BackupCreatedDocument private constructor(
    private val context: Context,
    val uri: Uri,
    private val journal: AtomicFile,
    private val record: org.json.JSONObject
) {
    /**
     * Set by the first `openOutput` call; a second call fails the check, so each instance hands
     * out at most one writer stream.
     */
    private var opened = false

    /**
     * Mutates the shared record in place and rewrites the entire receipt, so fields set earlier,
     * such as uri, are kept in every rewrite.
     */
    private fun recordState(state: String) {
        record.put("state", state)
        persist(journal, record)
    }

    fun openOutput(): java.io.OutputStream {
        check(!opened) { "Backup document has already been opened" }
        opened = true
        // The state is persisted before the stream is requested, so the receipt can read
        // INCOMPLETE even if the provider then fails to open the document.
        recordState("INCOMPLETE")
        return context.contentResolver.openOutputStream(uri, "wt")
            ?: throw IOException("Provider did not open the new backup document")
    }

    /** Returns a fresh handle for byte verification rather than proving the writer consumed its separate stream. */
    suspend fun openVerification(): java.io.InputStream {
        // Allows up to 20 attempts with 19 pauses of 250 ms, about 4.75 s of waiting, before the
        // last FileNotFoundException is rethrown; other exceptions propagate on the first attempt.
        repeat(20) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                return context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Provider did not open the saved backup")
            } catch (error: FileNotFoundException) {
                // Retry while the new document cannot be opened yet; give up after the last attempt.
                if (attempt == 19) throw error
                delay(250)
            }
        }
        // No path reaches this line, because the final attempt either returns or rethrows; the
        // compiler still needs a terminating expression after `repeat`.
        error("Unreachable")
    }

    fun verified() = recordState("VERIFIED")

    companion object {
        // `finishWrite` swaps in the new receipt as a whole; on any failure `failWrite` discards
        // the partial write, the previous contents stay, and the error is rethrown.
        private fun persist(journal: AtomicFile, record: org.json.JSONObject) {
            val stream = journal.startWrite()
            try {
                stream.write(record.toString().toByteArray()); journal.finishWrite(stream)
            } catch (error: Exception) {
                journal.failWrite(stream); throw error
            }
        }

        fun create(
            context: Context,
            tree: Uri,
            name: String,
            checkCancelled: () -> Unit
        ): BackupCreatedDocument {
            require(tree.scheme == ContentResolver.SCHEME_CONTENT && DocumentsContract.isTreeUri(tree)) {
                "Choose a backup folder using the system folder picker"
            }
            val resolver = context.contentResolver
            val parentId = DocumentsContract.getTreeDocumentId(tree)
            val parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
            // Seeded with the folder's own ID, so a provider that returns the folder itself as the
            // "new" document is rejected.
            val existing = mutableSetOf(parentId)
            checkCancelled()
            // A null cursor means the taken IDs cannot be known, so creation is refused instead of
            // skipping the identity check; `checkCancelled` runs per row so a long listing can be
            // aborted.
            resolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null, null)
                ?.use { while (it.moveToNext()) { checkCancelled(); existing.add(it.getString(0)) } }
                ?: throw IOException("This provider cannot list the folder safely. Choose another backup folder.")
            val journalDir = File(context.filesDir, "backup-export-receipts").apply { check(isDirectory || mkdirs()) }
            // IDs recorded by earlier receipts with the same authority also count as taken, so an
            // ID reused from a previous export is rejected; receipts without a uri add nothing.
            journalDir.listFiles()?.filter { it.name.endsWith(".json") }?.forEach { old ->
                checkCancelled()
                val prior = org.json.JSONObject(AtomicFile(old).openRead().use { it.reader().readText() })
                prior.optString("uri").takeIf(String::isNotBlank)?.let { Uri.parse(it) }
                    ?.takeIf { it.authority == tree.authority }?.let { existing.add(DocumentsContract.getDocumentId(it)) }
            }
            // A random name gives each attempt its own receipt, persisted before `createDocument`,
            // so an interrupted creation leaves a CREATION_UNCONFIRMED record.
            val journal = AtomicFile(File(journalDir, "${UUID.randomUUID()}.json")); val record = org.json.JSONObject()
                .put("tree", tree.toString()).put("name", name).put("state", "CREATION_UNCONFIRMED")
                .put("time", System.currentTimeMillis())
            persist(journal, record)
            checkCancelled()
            val created = try {
                DocumentsContract.createDocument(resolver, parent, "application/zip", name)
                    ?: throw IOException("Provider did not return a new document")
            } catch (error: Exception) {
                // Both a thrown error and a null result end here, wrapped with the original kept
                // as the cause.
                throw IOException(
                    "Backup creation was not confirmed. Check the selected folder for an incomplete file; your previous backup was not opened. Choose another folder. ${error.message.orEmpty()}",
                    error
                )
            }
            // The URI is saved before the identity check, so even a rejected document is named in
            // the receipt and counts as taken in later `create` calls.
            record.put("uri", created.toString()); persist(journal, record)
            val createdId = DocumentsContract.getDocumentId(created)
            // This fails with IllegalArgumentException after the document already exists in the
            // folder, though nothing has been written to it.
            require(
                created.scheme == ContentResolver.SCHEME_CONTENT &&
                    created.authority == tree.authority &&
                    createdId !in existing
            ) { "Provider returned an existing or invalid backup identity; no data was written" }
            record.put("state", "CREATED_UNVERIFIED"); persist(journal, record)
            return BackupCreatedDocument(context, created, journal, record)
        }
    }
}
