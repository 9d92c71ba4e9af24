/*
 * Records one file movement between the two devices of a sync pair and round-trips it through
 * JSON. forAction builds a trace from a planned action by resolving its source and target paths
 * through SyncFileReceipt, then picking device names and local flags per side. The status defaults
 * to "Transferring" and the time to the creation moment, and localPreview picks which path, if
 * any, can be shown from this device.
 */
package app.iso.gk.sync

import app.obvoto.shared.screens.SyncProgressFileDetails
import org.json.JSONObject

data class SyncFileTrace(
    val id: String, val peerId: String, val folderId: String, val sourceDevice: String,
    val sourcePath: String, val destinationDevice: String, val destinationPath: String,
    val sourceLocal: Boolean, val destinationLocal: Boolean, val hash: String, val size: Long,
    val operation: String, val status: String = "Transferring",
    val time: Long = System.currentTimeMillis(),
    val progressDetails: SyncProgressFileDetails = SyncProgressFileDetails(),
    // The received file as the media store names it, and its identity when it was verified here.
    val uri: String = "", val canonicalUri: String? = null, val fileIdHash: String = "",
) {
    /**
     * progressDetails is not written, so a trace rebuilt by read carries default details; a null
     * canonicalUri is stored as JSONObject.NULL.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("peerId", peerId)
        .put("folderId", folderId).put("sourceDevice", sourceDevice).put("sourcePath", sourcePath)
        .put("destinationDevice", destinationDevice).put("destinationPath", destinationPath)
        .put("sourceLocal", sourceLocal).put("destinationLocal", destinationLocal).put("hash", hash)
        .put("size", size).put("operation", operation).put("status", status).put("time", time)
        .put("uri", uri).put("canonicalUri", canonicalUri ?: JSONObject.NULL).put("fileIdHash", fileIdHash)

    /** The local path to preview for this trace, or null when there is none. */
    fun localPreview(): String? = when {
        // Recycle operations never preview, even when one side is local.
        operation.startsWith("RECYCLE") -> null
        // A local source wins over a local destination whatever the status.
        sourceLocal -> sourcePath
        // The local destination is only shown once the receiver is checking or has verified it.
        destinationLocal && (status == "Verified" || status == "Checking receiver") -> destinationPath
        else -> null
    }

    companion object {
        fun absolute(root: String, relative: String) = SyncFileReceipt.absolute(root, relative)

        fun forAction(
            id: String, peer: String, folder: String, action: SyncPlan.Action, originRoot: String,
            remoteRoot: String, originDevice: String, remoteDevice: String, originIsLocal: Boolean
        ): SyncFileTrace {
            // A side is local when it sits on the same side as the local device: with
            // originIsLocal false and the target at the remote root, targetAtOrigin false equals
            // false, so destinationLocal is true.
            val endpoints = SyncFileReceipt.from(id, action).endpoints(originRoot, remoteRoot)
            return SyncFileTrace(
                id, peer, folder, if (endpoints.sourceAtOrigin) originDevice else remoteDevice,
                endpoints.sourcePath,
                if (endpoints.targetAtOrigin) originDevice else remoteDevice, endpoints.targetPath,
                endpoints.sourceAtOrigin == originIsLocal, endpoints.targetAtOrigin == originIsLocal,
                action.hash, action.size, action.kind.name
            )
        }

        /**
         * Missing core fields throw JSONException; uri and fileIdHash fall back to empty strings,
         * and canonicalUri is null when absent or JSON null.
         */
        fun read(o: JSONObject) = SyncFileTrace(
            o.getString("id"), o.getString("peerId"), o.getString("folderId"),
            o.getString("sourceDevice"), o.getString("sourcePath"), o.getString("destinationDevice"),
            o.getString("destinationPath"), o.getBoolean("sourceLocal"), o.getBoolean("destinationLocal"),
            o.getString("hash"), o.getLong("size"), o.getString("operation"), o.getString("status"),
            o.getLong("time"), uri = o.optString("uri"),
            canonicalUri = o.optString("canonicalUri").takeIf { o.has("canonicalUri") && !o.isNull("canonicalUri") },
            fileIdHash = o.optString("fileIdHash"),
        )
    }
}
