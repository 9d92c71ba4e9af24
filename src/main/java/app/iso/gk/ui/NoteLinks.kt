/*
 * Finds http and https links in note text with Android's WEB_URL pattern. Helpers strip the links,
 * replace them with their host names, copy one to the clipboard or open one in a browser. urls is
 * the shared parser: the text helpers rewrite every match it returns, and open accepts a string
 * only when urls returns that exact string as a match.
 */
package app.iso.gk.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.widget.Toast

object NoteLinks {
    fun urls(text: String): List<String> =
        URL_PATTERN.matcher(text).let { matcher ->
            buildList {
                while (matcher.find()) {
                    val url = matcher.group().orEmpty().trimEnd(*charArrayOf())
                    // The pattern also matches bare domains such as example.com, so only
                    // scheme-qualified matches are kept, with the scheme compared
                    // case-insensitively.
                    if (url.startsWith("https://", true) ||
                        url.startsWith("http://", true)
                    ) add(
                        url
                    )
                }
            }.distinct()
        }

    fun taskLabel(text: String): String {
        var label = text
        urls(text).forEach { label = label.replace(it, "") }
        return label.trim().trimEnd(*charArrayOf())
    }

    fun label(text: String): String {
        var label = text
        urls(text).forEach { url -> label = label.replace(url, android.net.Uri.parse(url).host.orEmpty()) }
        return label
    }

    fun copy(c: Context, url: String) {
        val manager = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText("Link", url))
        Toast.makeText(c, "Link copied", Toast.LENGTH_SHORT).show()
    }

    fun open(c: Context, url: String): Boolean {
        if (url !in urls(url)) return false
        return try {
            c.startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                ).addCategory(Intent.CATEGORY_BROWSABLE)
            )
            true
        } catch (e: ActivityNotFoundException) {
            // When no app can handle the link, it is copied so the user can still paste it
            // elsewhere.
            copy(c, url)
            Toast.makeText(
                c,
                "No app could open this link. Link copied.",
                Toast.LENGTH_LONG
            ).show()
            false
        } catch (e: SecurityException) {
            // A SecurityException also falls back to copying, but only the short copy toast is
            // shown.
            copy(c, url)
            false
        }
    }

    fun add(c: Activity, done: (String) -> Unit) = showSharedLinkDialog(c, done)

    private val URL_PATTERN = Patterns.WEB_URL
}
