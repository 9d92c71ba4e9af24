/*
 * Exposes SyncPush's pairId as a plain JSONObject-to-String function by delegation.
 */
package app.iso.gk.sync

import org.json.JSONObject

private class SyncPushPairIdRef(receiver: SyncPush) : (JSONObject) -> String by receiver::pairId
