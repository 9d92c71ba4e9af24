/*
 * Keeps a crash-safe record of one folder rename so album data keyed by the old path can follow
 * the folder. prepare checks both folders, settles any leftover record, snapshots metadata, writes
 * an unconfirmed record and holds a lease. finish checks the outcome, marks the record confirmed,
 * rebases the album stores and deletes it. release ends the active state. recover replays a record
 * left by an interrupted run, and every public call runs under one lock.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import android.util.AtomicFile
import java.io.Closeable
import java.io.File
import java.io.IOException
import org.json.JSONObject

object AlbumRenameRecovery {
    /**
     * identity is set only for file-system renames, as device:inode of the source, so the same
     * folder can be recognised at its new path.
     */
    data class Ticket(val old:String, val next:String, val sourceUri:String?, val targetUri:String?, val identity:String?)
    /**
     * active and leases are keyed by the record file's path, and a key stays active from prepare
     * until release, even after finish.
     */
    private val lock=Any(); private val active=mutableSetOf<String>(); private val leases=mutableMapOf<String, Closeable>()
    private fun file(c:Context)=File(c.filesDir,"album-rename-recovery.json")
    private fun key(c:Context)=file(c).absolutePath

    private fun encode(t:Ticket,confirmed:Boolean)=JSONObject().put("version",1).put("old",t.old).put("next",t.next).put("confirmed",confirmed).put("sourceUri",t.sourceUri ?: JSONObject.NULL).put("targetUri",t.targetUri ?: JSONObject.NULL).put("identity",t.identity ?: JSONObject.NULL)
    /**
     * Writes through AtomicFile with an fsync, then reads the file back and throws if the bytes
     * differ.
     */
    private fun write(c:Context,value:JSONObject) { val atomic=AtomicFile(file(c)); val bytes=value.toString().toByteArray(Charsets.UTF_8); val out=atomic.startWrite(); try { out.write(bytes); out.fd.sync(); atomic.finishWrite(out) } catch(e:Exception){ atomic.failWrite(out); throw e }; if(!atomic.readFully().contentEquals(bytes)) throw IllegalStateException("Could not verify folder rename recovery record") }
    private fun clear(c:Context) {
        AtomicFile(file(c)).delete()
        // Deleting through AtomicFile also removes the .bak copy; if either file survives, it
        // would be replayed later, so this throws.
        if(file(c).exists() || File(file(c).path+".bak").exists()){
            throw IllegalStateException("Could not finish folder rename recovery")
        }
    }
    // Checks whether the folder exists, either through its document tree or on the file system.
    private fun exists(c:Context,path:String,uri:String?):Boolean=if(uri!=null) {
        // With a tree URI the path is ignored and the folder is looked up among its parent
        // document's children; a storage root has no parent.
        val doc=Uri.parse(uri); val id=DocumentsContract.getDocumentId(doc); val parent=FolderRenamePaths.parentDocumentId(id) ?: throw IllegalStateException("Cannot recover a storage root rename")
        val children=DocumentsContract.buildChildDocumentsUriUsingTree(doc,parent); val info=c.contentResolver.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE),null,null,null) ?: throw IOException("Folder access is unavailable; rename recovery was retained")
        var found=false
        info.use { while(it.moveToNext()){ if(it.getString(0)==id){ if(it.getString(1)!=DocumentsContract.Document.MIME_TYPE_DIR) throw IllegalStateException("Rename recovery target is not a folder"); found=true } } }
        found
    } else { val target=File(path); val parent=target.parentFile ?: throw IllegalStateException("Folder access is unavailable; rename recovery was retained")
        if(!parent.canRead()) throw IllegalStateException("Folder access is unavailable; rename recovery was retained")
        if(target.exists() && !target.isDirectory) throw IllegalStateException("Rename recovery target is not a folder")
        target.isDirectory }
    private fun identity(path:String)=Os.stat(path).let { "${it.st_dev}:${it.st_ino}" }
    fun prepare(c:Context,old:String,next:String,sourceUri:Uri?=null,targetUri:Uri?=null):Ticket=synchronized(lock){ BackupReadOnly.requireWritable(); if(active.contains(key(c))) throw IllegalStateException("Another folder rename is still finishing")
        // recoverLocked runs first so a leftover record is settled before this one overwrites it;
        // the source must exist and the target must not.
        val lease=BackupReadOnly.beginFolderRename(); try { recoverLocked(c); if(old==next || !exists(c,old,sourceUri?.toString()) || exists(c,next,targetUri?.toString())) throw IllegalStateException("Folder changed before rename; refresh and try again")
            AlbumMetadataOwner.snapshot(c); val t=Ticket(old,next,sourceUri?.toString(),targetUri?.toString(), if(sourceUri==null)identity(old)else null); write(c,encode(t,false)); active.add(key(c)); leases[key(c)]=lease; return t
        } catch(e:Throwable){ lease.close(); throw e } }
    /**
     * The outcome is validated before the record is marked confirmed; without a source URI the
     * destination must be the requested path.
     */
    fun finish(c:Context,ticket:Ticket,actualNext:String,actualUri:Uri?=null)=synchronized(lock){ BackupReadOnly.requireWritable(); check(active.contains(key(c))){"Folder rename is not active"}; check(ticket.sourceUri!=null || actualNext==ticket.next){"Rename destination changed; record retained"}; val updated=ticket.copy(next=actualNext,targetUri=actualUri?.toString() ?: ticket.targetUri); validateOutcome(c,updated); write(c,encode(updated,true)); repair(c,updated) }
    fun release(c:Context)=synchronized(lock){ active.remove(key(c)); leases.remove(key(c))?.close() }
    /**
     * Skipped while this process has a rename active, because that record belongs to the rename
     * still in progress.
     */
    fun recover(c:Context)=synchronized(lock){ if(!active.contains(key(c)) && (file(c).exists() || File(file(c).path+".bak").exists())) BackupReadOnly.beginFolderRename().use { recoverLocked(c) } }
    private fun validateOutcome(c:Context,t:Ticket){ if(exists(c,t.old,t.sourceUri) || !exists(c,t.next,t.targetUri)) throw IllegalStateException("Folder rename outcome is ambiguous; recovery record retained"); if(t.identity!=null && identity(t.next)!=t.identity) throw IllegalStateException("Destination folder changed; recovery record retained") }
    /**
     * The record is cleared only after all three stores are rebased, so a failure partway leaves
     * it for recover to replay.
     */
    private fun repair(c:Context,t:Ticket){ validateOutcome(c,t); AlbumMetadataOwner.rebase(c,t.old,t.next); CreatedAlbums.rebase(c,t.old,t.next); AlbumCoverChoices.rebase(c,t.old,t.next); clear(c) }
    /**
     * Returns at once when neither the file nor its .bak exists; otherwise the record must be
     * version 1.
     */
    private fun recoverLocked(c:Context){ val atomic=AtomicFile(file(c)); if(!file(c).exists() && !File(file(c).path+".bak").exists()) return; BackupReadOnly.requireWritable(); val j=JSONObject(String(atomic.readFully(),Charsets.UTF_8)); if(j.getInt("version")!=1) throw IllegalStateException("Unknown folder recovery version; record retained")
        val t=Ticket(j.getString("old"),j.getString("next"),optional(j,"sourceUri"),optional(j,"targetUri"),optional(j,"identity")); check(t.old.isNotBlank()&&t.next.isNotBlank()&&t.old!=t.next){"Invalid folder recovery record; retained"}
        val old=exists(c,t.old,t.sourceUri); val next=exists(c,t.next,t.targetUri)
        // An unconfirmed rename that never happened only needs its record dropped.
        if(!j.getBoolean("confirmed") && old && !next){ if(t.identity!=null && identity(t.old)!=t.identity) throw IllegalStateException("Source folder changed; recovery record retained"); clear(c); return }
        // Anything else counts as done only when old is gone and new is present; for example, old
        // A still present alongside B throws.
        if(old || !next) throw IllegalStateException("Folder rename outcome is ambiguous; recovery record retained")
        if(t.identity!=null && identity(t.next)!=t.identity) throw IllegalStateException("Destination folder changed; recovery record retained")
        repair(c,t)
    }
    private fun optional(j:JSONObject,name:String)=if(j.isNull(name))null else j.getString(name)
}
