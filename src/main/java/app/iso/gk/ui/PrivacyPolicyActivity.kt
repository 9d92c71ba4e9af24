/*
 * Shows one page of the public website in an in-app WebView. The page is picked from the launching
 * intent, and only https links on the site's own host stay inside the WebView. onCreate chooses
 * the page, builds the toolbar, progress bar, error text and WebView in code, and then either
 * restores the WebView's saved state or loads the page URL. On the report page, the site's upload
 * form goes through pickFiles, and the WebView's callback waits in uploadCallback until a result
 * or onDestroy answers it. The Save log action runs exportSupportLog, which puts the prepared ZIP
 * in preparedLog and launches saveLog; saveLog copies the ZIP to the document the user picks.
 */
package app.iso.gk.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.iso.gk.R
import app.iso.gk.utils.DuplicateDiagnostics
import app.iso.gk.utils.DuplicateScanCompletion

import com.google.android.material.appbar.MaterialToolbar

import java.io.File

/**
 * Displays vetted public-site pages without leaving the application.
 */
class PrivacyPolicyActivity : ThemedActivity() {
    /** WebView. */
    private lateinit var browser: WebView

    /** Page. */
    private var page = PublicWebsitePage.PRIVACY

    /** Prepared log. */
    private var preparedLog: File? = null

    /** Preparing log. */
    private var preparingLog = false

    /** File callback. */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    /** Picks files for the page's upload field; only content URIs pass, at most three. */
    private val pickFiles =
            registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                    ) { result ->
                val uris =
                        if (result.resultCode == RESULT_OK)
                                // parseResult turns the chooser's result intent into a URI array,
                                // which may be null. A cancelled or failed chooser skips parsing,
                                // so the WebView receives null, meaning no files were chosen.
                                WebChromeClient.FileChooserParams.parseResult(
                                        result.resultCode,
                                        result.data
                                        )
                        else null
                // Only content URIs are kept, and at most the first three. For example, five
                // picked content URIs pass as three. If the user picked only non-content URIs, an
                // empty array is sent rather than null.
                uploadCallback?.onReceiveValue(
                        uris?.filter { it.scheme == "content" }?.take(3)?.toTypedArray()
                        )
                // The callback is cleared once answered, so a later chooser request or onDestroy
                // does not answer it a second time.
                uploadCallback = null
            }

    /** Copies the prepared diagnostic log to the chosen document. */
    private val saveLog =
            registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) {
                // destination is null when the user cancels the create-document picker.
                destination ->
                val source = preparedLog
                // The reference is taken and cleared before the null checks. After a cancelled
                // save, the log has to be prepared again.
                preparedLog = null
                if (destination == null || source == null) return@registerForActivityResult
                Thread(
                        {
                            // Opening and copying run inside runCatching. A null output stream is
                            // turned into an exception by error, so saved becomes false. Both
                            // streams are closed by use.
                            val saved = runCatching {
                                        contentResolver.openOutputStream(destination)?.use {
                                            output ->
                                            source.inputStream().use { input ->
                                                input.copyTo(output)
                                            }
                                        }
                                                ?: error("No output")
                                    }
                                    .isSuccess
                            // The result is reported on the UI thread. The isDestroyed check
                            // covers an activity that closed while the copy was still running.
                            runOnUiThread {
                                if (!isDestroyed) {
                                    if (saved)
                                            DuplicateScanCompletion.success(
                                                    "Log saved. Choose it in the Diagnostic log field."
                                            )
                                    else
                                            Toast.makeText(
                                                            this,
                                                            "Could not save log. Please try again.",
                                                            Toast.LENGTH_LONG
                                                    )
                                                    .show()
                                }
                            }
                        },
                        "obvoTo-SaveSupportLog"
                        )
                        .start()
            }

    /**
     * Performs export support log.
     */
    private fun exportSupportLog() {
        // preparingLog stays true from confirmation until the export callback runs, so a second
        // tap does nothing during that time.
        if (preparingLog) return
        AlertDialog.Builder(this)
                .setTitle("Save diagnostic log?")
                .setMessage(
                        "Logs can include filenames, paths and technical details. Saving does not send them. Review the ZIP before attaching it to your report."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save log") { _, _ ->
                    preparingLog = true
                    Toast.makeText(this, "Preparing diagnostic log…", Toast.LENGTH_SHORT).show()
                    // The callback gets the finished file, or null if preparation failed.
                    DuplicateDiagnostics.export(this) { file ->
                        preparingLog = false
                        // The flag is reset before this check so it cannot stay stuck when the
                        // activity is closing.
                        if (isFinishing || isDestroyed) return@export
                        if (file == null)
                                Toast.makeText(this, "Could not prepare log", Toast.LENGTH_LONG)
                                        .show()
                        else {
                            // preparedLog has to be set before the launch, because the saveLog
                            // result reads it. The string passed to launch is the suggested file
                            // name.
                            preparedLog = file
                            saveLog.launch("obvoto-diagnostics.zip")
                        }
                    }
                }
                .show()
    }

    /**
     * Initializes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The path is restored so that, if the activity is recreated while the save picker is
        // open, saveLog can still find the prepared file.
        preparedLog = savedInstanceState?.getString("prepared_log")?.let { File(it) }

        // For ACTION_VIEW, the data URL must map to a known page, or the activity finishes.
        // Otherwise the website_path extra is matched against each entry's path, then the
        // report_bug flag picks REPORT. With neither extra, PRIVACY is used.
        page =
                if (intent.action == Intent.ACTION_VIEW) {
                    PublicWebsitePage.fromUrl(intent.dataString) ?: run {
                        finish()
                        // Returning here leaves browser uninitialized, which is why onDestroy
                        // checks isInitialized.
                        return
                    }
                } else
                        PublicWebsitePage.entries.firstOrNull {
                            it.path == intent.getStringExtra("website_path")
                        }
                                ?: if (intent.getBooleanExtra("report_bug", false))
                                        PublicWebsitePage.REPORT
                                else PublicWebsitePage.PRIVACY

        val content =
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    val toolbar =
                            MaterialToolbar(this@PrivacyPolicyActivity).apply {
                                title = page.title
                                setNavigationIcon(R.drawable.abc_ic_ab_back_material)
                                navigationContentDescription = "Back"
                                setNavigationOnClickListener {
                                    // The navigation icon goes through the dispatcher so it gets
                                    // the same WebView-history back handling as the system back
                                    // gesture.
                                    onBackPressedDispatcher.onBackPressed()
                                }
                                menu.add("Website").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                                // Save log is offered only on the report page.
                                if (page == PublicWebsitePage.REPORT) {
                                    menu.add("Save log")
                                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                                }
                                // Menu items are told apart by their title string, so a renamed
                                // item must also be renamed in this check. Any item other than
                                // Save log loads the site's home page in the WebView.
                                setOnMenuItemClickListener { item ->
                                    if (item.title == "Save log") exportSupportLog()
                                    else
                                            browser.loadUrl(
                                                    "https://photoviewer.example/"
                                            )
                                    // Returning true marks the click as handled.
                                    true
                                }
                            }

                    val progress =
                            ProgressBar(
                                    this@PrivacyPolicyActivity,
                                    null,
                                    android.R.attr.progressBarStyleHorizontal
                            )
                    // This text appears only for main-frame load failures, and tapping it reloads
                    // the current page.
                    val error =
                            TextView(this@PrivacyPolicyActivity).apply {
                                text = "Unable to load this page. Check your connection and tap to retry."
                                setPadding(24, 24, 24, 24)
                                visibility = View.GONE
                                setOnClickListener { browser.reload() }
                            }

                    browser =
                            WebView(this@PrivacyPolicyActivity).apply {
                                // JavaScript and file access are off. Content access is on only
                                // for REPORT, the page that accepts uploaded content URIs.
                                settings.javaScriptEnabled = false
                                settings.allowFileAccess = false
                                settings.allowContentAccess = page == PublicWebsitePage.REPORT
                                // The https page may not load http subresources.
                                settings.mixedContentMode =
                                        WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                webChromeClient =
                                        object : WebChromeClient() {
                                            // File uploads are only offered on the site's own report form.
                                            override fun onShowFileChooser(
                                                    webView: WebView?,
                                                    filePathCallback: ValueCallback<Array<Uri>>,
                                                    fileChooserParams: FileChooserParams
                                                    ): Boolean {
                                                // A chooser is offered only on the REPORT page, and
                                                // only when the current URL has the https scheme,
                                                // the site's host and exactly the report-bug.php
                                                // path. In every other case this method returns
                                                // false, so the callback is not kept here.
                                                val currentUrl = webView?.url
                                                val url = if (webView != null && currentUrl != null)
                                                        currentUrl.toUri() else null
                                                if (page != PublicWebsitePage.REPORT ||
                                                                url == null ||
                                                                url.scheme != "https" ||
                                                                url.host != "photoviewer.example" ||
                                                                url.path != "/report-bug.php"
                                                )
                                                        return false
                                                // Before a new callback replaces it, any earlier
                                                // pending one is answered with null so that it does
                                                // not stay open.
                                                uploadCallback?.onReceiveValue(null)
                                                uploadCallback = filePathCallback
                                                try {
                                                    // CATEGORY_OPENABLE limits the picker to documents
                                                    // that can be opened as streams.
                                                    pickFiles.launch(
                                                            fileChooserParams.createIntent()
                                                                    .addCategory(
                                                                            Intent.CATEGORY_OPENABLE
                                                                            )
                                                    )
                                                } catch (_: ActivityNotFoundException) {
                                                    // With no picker app available, the request is
                                                    // answered with null at once.
                                                    uploadCallback?.onReceiveValue(null)
                                                    uploadCallback = null
                                                }
                                                // Returning true tells the WebView that this
                                                // callback will be answered.
                                                return true
                                            }

                                            override fun onProgressChanged(
                                                    webView: WebView?,
                                                    newProgress: Int
                                            ) {
                                                // The bar stays visible while progress is below 100
                                                // and hides at 100.
                                                progress.progress = newProgress
                                                progress.visibility =
                                                        if (newProgress < 100) View.VISIBLE else View.GONE
                                            }
                                        }
                                webViewClient =
                                        object : WebViewClient() {
                                            override fun onPageStarted(
                                                    view: WebView?,
                                                    url: String?,
                                                    favicon: Bitmap?
                                            ) {
                                                // The error is hidden at each page start, so a
                                                // successful retry clears the message.
                                                error.visibility = View.GONE
                                            }
                                            // Only the site itself loads here; other https and mailto links open externally.
                                            override fun shouldOverrideUrlLoading(
                                                    view: WebView?,
                                                    request: WebResourceRequest
                                            ): Boolean {
                                                // A link stays in the WebView only when its scheme
                                                // is https and its host is exactly the site's host.
                                                // Other https and mailto links go to an external
                                                // ACTION_VIEW app. Any other scheme, such as http,
                                                // is dropped, because true is returned either way.
                                                val uri = request.url
                                                val trusted =
                                                        uri.scheme == "https" &&
                                                                uri.host == "photoviewer.example"
                                                if (trusted) return false
                                                if (uri.scheme in listOf("https", "mailto"))
                                                        try {
                                                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                                                        } catch (_: ActivityNotFoundException) {
                                                            Toast.makeText(this@PrivacyPolicyActivity, "No app available to open this link", Toast.LENGTH_SHORT).show()
                                                        }
                                                return true
                                            }
                                            override fun onReceivedError(
                                                    view: WebView?,
                                                    request: WebResourceRequest,
                                                    failure: WebResourceError
                                            ) {
                                                // Failed subresources are ignored; only a main-frame
                                                // failure shows the error.
                                                if (request.isForMainFrame)
                                                        error.visibility = View.VISIBLE
                                            }
                                            override fun onReceivedHttpError(
                                                    view: WebView?,
                                                    request: WebResourceRequest,
                                                    response: WebResourceResponse
                                            ) {
                                                // HTTP error statuses follow the same
                                                // main-frame-only rule.
                                                if (request.isForMainFrame)
                                                        error.visibility = View.VISIBLE
                                            }
                                        }
                            }

                    // The views are stacked as toolbar, 4-pixel progress bar, error text, then the
                    // WebView. With height 0 and weight 1, the WebView fills the remaining space.
                    addView(toolbar)
                    addView(
                            progress,
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4)
                    )
                    addView(error)
                    addView(
                            browser,
                            LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    0,
                                    1f
                            )
                    )
                }

        setContentView(
                content
        )

        // Padding by the system-bar insets keeps the content out from under the status and
        // navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back first walks the WebView's history and finishes the activity only when
                    // no history is left.
                    if (browser.canGoBack()) browser.goBack() else finish()
                }
            }
        )

        // A fresh start always loads the page URL. After recreation, the URL is loaded only if
        // restoreState returns null.
        if (savedInstanceState == null || browser.restoreState(savedInstanceState) == null)
                browser.loadUrl(page.url)
    }

    /**
     * Stores activity state before it is destroyed.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView writes its history into the bundle. The log path is stored only while a
        // prepared log is waiting to be saved.
        browser.saveState(outState)
        preparedLog?.let { outState.putString("prepared_log", it.path) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Releases activity resources.
     */
    override fun onDestroy() {
        // An unanswered upload is answered with null so the page is not left waiting on a
        // destroyed activity.
        uploadCallback?.onReceiveValue(null)
        uploadCallback = null
        // The check covers an activity that finished early in onCreate before the WebView was
        // created.
        if (::browser.isInitialized) {
            (browser.parent as? ViewGroup)?.removeView(browser)
            // The WebView is detached from its parent and stopped before destroy releases it.
            browser.stopLoading()
            browser.destroy()
        }
        super.onDestroy()
    }
}
