/*
 * Keeps a Google-signed-in account linked to Pro access through a JSON HTTP API, and publishes the
 * resulting grant to ProAccess. install restores any saved account on the IO dispatcher, installs
 * its lease key and fetches the grant. It also registers a lifecycle watcher so that each activity
 * resume triggers a throttled refresh. Sign-in, sign-out and every grant update share one Mutex,
 * so account, lastCheck and the published grant change together. updateGrant does not lock on its
 * own, so the public entry points take the mutex around it.
 */
package app.iso.gk.billing

import android.app.Activity
import android.app.Application
import android.content.MutableContextWrapper
import android.os.Bundle
import android.os.SystemClock
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Links Pro access to a signed-in Google account through the billing server.
 */
object ProAccounts {
  private const val BASE = "https://billing.example/pro"
  /**
   * SupervisorJob keeps one failed launch from cancelling the others; blocking work switches to
   * Dispatchers.IO explicitly.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  internal val mutex = Mutex()
  /**
   * Volatile because it is written on IO threads and read on the main thread; null means no linked
   * account.
   */
  @Volatile internal var account: JSONObject? = null
  internal var app: Application? = null
  internal var store: ProAccountStore? = null
  internal var cache: ProLeaseCache? = null
  /**
   * elapsedRealtime of the last successful refresh; 0 lets the next refresh run at once.
   */
  private var lastCheck = 0L
  var permanent = false
    private set

  /**
   * Empty when there is no account or the field is absent, so callers never see null.
   */
  val email: String get() = account?.optString("email").orEmpty()
  internal val accountBinding: String get() = account?.optString("accountBinding").orEmpty()

  fun install(application: Application) {
    // A repeated install is ignored, so the store, the cache and the lifecycle callback are
    // created only once.
    if (app != null) return
    app = application
    store = ProAccountStore(application)
    cache = ProLeaseCache(application, "linked-pro-lease", "obvoto.linked.pro.lease.v1")
    scope.launch {
      withContext(Dispatchers.IO) {
        account = store?.load()
        account?.let {
          installPublicKey(it)
          updateGrant()
        }
      }
    }
    application.registerActivityLifecycleCallbacks(ActivityWatcher())
  }

  /**
   * A non-null body makes the request a JSON POST; otherwise it stays a GET. When auth is set and
   * a binding exists, the binding is sent as a Bearer token. Error responses are read from
   * errorStream and parsed as JSON, and the server's message becomes the IOException text. Missing
   * messages fall back to a fixed one.
   */
  private suspend fun api(path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject =
    withContext(Dispatchers.IO) {
      val connection = (URL(proServer(BASE + path)).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 15_000
        if (body != null) {
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
        }
        if (auth) accountBinding.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
      }
      try {
        body?.let { connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
        val status = connection.responseCode
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
          .bufferedReader().use(BufferedReader::readText)
        val json = JSONObject(text)
        if (status !in 200..299) throw IOException(json.optString("message", "Pro sync failed"))
        json
      } finally {
        // Runs even when writing, reading or parsing throws, so the connection is released on
        // every path.
        connection.disconnect()
      }
    }

  /**
   * The server's nonce is placed in the Google ID token request, and the matching challenge is
   * sent back with the token, tying that token to this sign-in attempt.
   */
  suspend fun signIn(activity: Activity) {
    val config = api("/config", auth = false)
    val clientId = config.optString("googleClientId")
    if (clientId.isBlank()) throw IllegalStateException("Google account linking is not configured on the server yet.")
    val challenge = api("/challenge", JSONObject(), auth = false)
    val option = GetSignInWithGoogleOption.Builder(clientId)
      .setNonce(challenge.getString("nonce")).build()
    val response = try {
      CredentialManager.create(activity).getCredential(
        MutableContextWrapper(activity),
        GetCredentialRequest.Builder().addCredentialOption(option).build(),
      )
    } catch (error: NoCredentialException) {
      throw IllegalStateException(
        "No Google sign-in credential is available. Check that your Google account is signed in on this device, then try again. If it still fails, contact support.",
        error,
      )
    }
    val credential = response.credential as? CustomCredential
      ?: throw IllegalStateException("Choose a Google account to continue.")
    if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
      throw IllegalStateException("Choose a Google account to continue.")
    }
    val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
    val signedIn = api("/sign-in", JSONObject()
      .put("provider", "google")
      .put("challenge", challenge.getString("challenge"))
      .put("idToken", token), auth = false)
    // The account is persisted and its key installed before the in-memory account is set.
    // Publishing an empty ProGrant drops any earlier linked grant until real data arrives.
    mutex.withLock {
      withContext(Dispatchers.IO) {
        finishSignIn(signedIn)
        installPublicKey(signedIn)
      }
      account = signedIn
      permanent = false
      ProAccess.publishLinked(ProGrant())
      lastCheck = 0L
    }
    // Called after the lock is released, because refreshNow takes the same non-reentrant Mutex and
    // would suspend forever inside it.
    refreshNow()
  }

  /**
   * Persisted account, lease cache and public key are cleared first, then memory state, so no
   * stale lease outlives the account.
   */
  suspend fun signOut(): Unit = mutex.withLock {
    withContext(Dispatchers.IO) {
      finishSignOut()
      cache?.clear()
      NativeLeaseVerifier.clearProAccountPublicKey()
    }
    account = null
    permanent = false
    lastCheck = 0L
    ProAccess.publishLinked(ProGrant())
    app?.let { CredentialManager.create(it).clearCredentialState(ClearCredentialStateRequest()) }
  }

  /** The server's lease key comes with the sign-in answer; sign-out clears it. */
  private fun installPublicKey(account: JSONObject) =
    NativeLeaseVerifier.installProAccountPublicKey(account.optString("publicKey"))

  /**
   * Seats count distinct non-blank license ids. For example, ["a","a",""] gives 1, and a missing
   * array gives 0, which is raised to 1. The server clock and local elapsedRealtime go to
   * verifiedGrant.
   */
  private suspend fun updateGrant() {
    if (account == null) return
    val result = api("/entitlement")
    val licenseIds = result.optJSONArray("licenseIds")
    val seats = buildList {
      for (index in 0 until (licenseIds?.length() ?: 0)) {
        licenseIds?.optString(index)?.takeIf { it.isNotBlank() }?.let(::add)
      }
    }.distinct().size
    val verified = verifiedGrant(
      ProStatus.valueOf(result.getString("status")),
      result.getLong("expiresAtMs"),
      result.getLong("serverNowMs"),
      SystemClock.elapsedRealtime(),
    ).copy(seats = seats.coerceAtLeast(1))
    withContext(Dispatchers.IO) {
      // The raw lease, signature and keyId are saved only when the cache returns a stored value.
      cache?.store(verified)?.let {
        store?.saveGrant(
          result.getString("lease"), result.getString("signature"),
          result.getString("keyId"), it,
        )
      }
    }
    withContext(Dispatchers.Main.immediate) {
      // replayKey joins keyId and signature, so each distinct signed lease gets its own key.
      ProAccess.publishLinked(
        verified.copy(replayKey = "linked:${result.getString("keyId")}:${result.getString("signature")}"),
      )
    }
    withContext(Dispatchers.IO) { cache?.adopt(verified) }
  }

  /**
   * Skips the refresh when signed out, or when the last success was under five minutes (300000 ms)
   * ago. lastCheck moves only after success, so a failed refresh is retried on the next resume;
   * failures are logged, not thrown.
   */
  internal fun refresh() {
    if (account == null || lastCheck > 0 &&
      SystemClock.elapsedRealtime() - lastCheck < 5 * 60_000L) return
    scope.launch {
      runCatching {
        mutex.withLock {
          updateGrant()
          lastCheck = SystemClock.elapsedRealtime()
        }
      }.onFailure { error ->
        ProLeaseUnavailableLog.signal("ObvoTo.ProAccounts", "Linked Pro refresh failed", error)
      }
    }
  }

  /** Fetches the freshest cloud state and publishes it before returning. */
  suspend fun refreshNow() = mutex.withLock { updateGrant() }

  /**
   * The code is trimmed before sending; the grant is then reloaded so the redemption is published
   * at once.
   */
  suspend fun redeem(code: String) = mutex.withLock {
    if (account == null) throw IllegalStateException("Sign in to your licensed account first.")
    api("/redeem", JSONObject().put("code", code.trim()))
    updateGrant()
  }

  /**
   * Only the first license id gets a code. An empty array throws, and a missing array makes
   * getJSONArray throw.
   */
  suspend fun createCode(): String = mutex.withLock {
    if (account == null) throw IllegalStateException("Sign in to your licensed account first.")
    val entitlement = api("/entitlement")
    val licenseIds = entitlement.getJSONArray("licenseIds")
    if (licenseIds.length() <= 0) {
      throw IllegalStateException("Restore your original purchase first.")
    }
    val result = api("/codes", JSONObject().put("licenseId", licenseIds.getString(0)))
    result.getString("code")
  }

  /**
   * Returns false without contacting the server when signed out. Otherwise it returns linkedActive
   * after updateGrant has published the new grant.
   */
  internal suspend fun registerPurchase(token: String): Boolean = mutex.withLock {
    if (account != null) {
      api("/purchase", JSONObject().put("receipt", token))
      updateGrant()
      ProAccess.linkedActive
    } else {
      false
    }
  }

  /**
   * Only onActivityResumed does work.
   */
  private class ActivityWatcher : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) = refresh()
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
  }
}
