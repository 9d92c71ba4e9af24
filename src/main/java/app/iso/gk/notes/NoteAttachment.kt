/*
 * Describes one note attachment and converts it to and from MediaItemObj. Companion factories
 * build attachments from media items, albums, directory paths or Android URIs, each with a fresh
 * random UUID as id. Folders and albums share the inode/directory MIME type and differ only in
 * kind.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaTypeSupport

data class NoteAttachment(
    val id: String,
    val uri: String,
    val name: String,
    val mime: String,
    val kind: String = "file",
    val path: String? = null
) {
    fun media(): MediaItemObj {
        val parsed = Uri.parse(uri)
        // For voice attachments with a path, nameRaw comes from the path's last segment rather
        // than from name.
        val fileName = if (kind == "voice" && path != null) java.io.File(path).name else name
        return MediaItemObj(
            uri = parsed, nameRaw = fileName,
            folderPath = path?.let { java.io.File(it).parent },
            mediaType = MediaTypeSupport.resolveMediaType(0, mime, name),
            mimeType = mime, name = name.substringBeforeLast('.', name)
        )
    }
    companion object {
        fun media(item:MediaItemObj):NoteAttachment?{
            // An empty URI yields null instead of an attachment, and path is rebuilt from
            // folderPath plus the raw name.
            val uri = item.uri.takeIf { it != Uri.EMPTY } ?: return null
            return NoteAttachment(java.util.UUID.randomUUID().toString(), uri.toString(), item.nameRaw ?: item.name, item.mimeType ?: "application/octet-stream", path = item.folderPath?.let{java.io.File(it, item.nameRaw ?: item.name).path})
        }
        fun album(album:Album):NoteAttachment?=album.folderPath?.let{folder(it, album.name, true)}
        fun folder(path:String,name:String=java.io.File(path).name,album:Boolean=false)=NoteAttachment(java.util.UUID.randomUUID().toString(),android.net.Uri.fromFile(java.io.File(path)).toString(),name,"inode/directory",if(album)"album" else "folder",path)
        /**
         * File URIs go through FileBrowser.media, and !! throws if that gives no attachment. Other
         * URIs take DISPLAY_NAME when the query succeeds, else the last path segment or
         * "Attachment".
         */
        fun uri(c:Context,uri:Uri):NoteAttachment=if(uri.scheme=="file"){val path=requireNotNull(uri.path); media(app.iso.gk.utils.FileBrowser.media(c,java.io.File(path)))!!}else{var n=uri.lastPathSegment?:"Attachment"; runCatching{c.contentResolver.query(uri,arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),null,null,null)?.use{cur->if(cur.moveToFirst())n=cur.getString(0)?:n}}; NoteAttachment(java.util.UUID.randomUUID().toString(),uri.toString(),n,c.contentResolver.getType(uri)?:"application/octet-stream")}
    }
}
