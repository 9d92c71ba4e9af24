package app.iso.gk.billing

/**
 * The setting obvoto.pro.server (a system property, e.g. http://127.0.0.1:47611) points the Pro
 * verification and account requests at another origin, such as the stand-in server on this
 * machine that the tests and the start command use. Without it the URL is left as written.
 */
internal fun proServer(url: String): String =
    System.getProperty("obvoto.pro.server")?.takeIf { it.isNotBlank() }
        ?.let { url.replaceFirst("https://billing.example", it.trimEnd('/')) } ?: url
