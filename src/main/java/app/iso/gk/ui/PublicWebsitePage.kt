package app.iso.gk.ui

import android.net.Uri

/** The public website's pages the app shows in PrivacyPolicyActivity, by path on its host. */
enum class PublicWebsitePage(val path: String, val title: String) {
    PRIVACY("/privacy-policy.php", "Privacy policy"),
    REPORT("/report-bug.php", "Report a bug");

    val url: String get() = "https://$HOST$path"

    companion object {
        private const val HOST = "photoviewer.example"

        /** The page an https link on the site's host points at, or null for any other link. */
        fun fromUrl(url: String?): PublicWebsitePage? {
            val uri = url?.let(Uri::parse) ?: return null
            if (uri.scheme != "https" || uri.host != HOST) return null
            return entries.firstOrNull { it.path == uri.path }
        }
    }
}
