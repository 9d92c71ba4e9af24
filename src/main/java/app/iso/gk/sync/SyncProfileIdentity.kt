/*
 * Detects the current user's profile kind and maps the two flags to a display suffix; workProfile
 * checks secureFolder first, so both never report true together.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserManager

/** Detects whether the app runs in a Samsung Secure Folder or a work profile, and labels it for display. */
internal object SyncProfileIdentity {
    fun secureFolder(userId: Int = Process.myUserHandle().hashCode()): Boolean =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true) && runCatching {
            // Any reflection failure, such as a missing class or method, yields false.
            Class.forName("com.samsung.android.knox.SemPersonaManager")
                .getMethod("isSecureFolderId", Int::class.javaPrimitiveType)
                .invoke(null, userId) == true
        }.getOrDefault(false)

    /**
     * False before Android 11 or if the lookup throws.
     */
    fun workProfile(c: Context): Boolean =
        !secureFolder() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            runCatching { c.getSystemService(UserManager::class.java).isManagedProfile }.getOrDefault(false)

    /**
     * Secure Folder wins when both flags are set.
     */
    fun label(secure: Boolean, work: Boolean = false): String =
        if (secure) " · Secure Folder"
        else if (work) " · Work Profile"
        else ""
}
