/*
 * Shows one unlock screen for the app lock and for locked profiles, and decides from the intent
 * extras which ways in it offers: a profile code, the device credential, or switching to "All
 * media". A correct code is verified on a background dispatcher and grants the profile. A
 * confirmed device credential goes to deviceConfirmed, which changes the app lock, turns on the
 * profile's device option, or grants the profile. Every success ends through unlocked with
 * RESULT_OK, and leaving with Back gives RESULT_CANCELED.
 */
package app.iso.gk.ui

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.utils.AppAppearance
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Unlock screen of the app lock and of locked profiles.
 *
 * Extras: "mode" ("enable" or "disable" turns the app lock on or off after the device credential;
 * anything else unlocks), "profile" (a profile id: unlock that profile with its code or the device
 * credential), "profileGuard" (the screen covers the app for the active profile), "setupDevice"
 * (turn on the device credential for the profile once it is confirmed).
 */
class AppUnlockActivity : ThemedActivity() {
    /**
     * A null profile means the screen serves the app lock, not a profile.
     */
    private val profile get() = intent.getStringExtra("profile")
    /**
     * Without the extra, the screen unlocks and changes no setting.
     */
    private val mode get() = intent.getStringExtra("mode") ?: "unlock"
    private val setupDevice get() = intent.getBooleanExtra("setupDevice", false)
    /** Guards cover the app: leaving them leaves the app instead of showing what they cover. */
    private val guard get() = (profile == null && mode == "unlock") || intent.getBooleanExtra("profileGuard", false)

    /**
     * Shown in the error color under the title; null hides it.
     */
    private var message by mutableStateOf<String?>(null)
    /**
     * True while a code is being verified, which disables the Unlock button so the same code is
     * not sent twice.
     */
    private var checking by mutableStateOf(false)

    /**
     * Registered when the activity is constructed, as the Activity Result API requires. Any result
     * other than RESULT_OK, including the user backing out of the prompt, only shows a message.
     */
    private val credential = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) deviceConfirmed() else message = "Not unlocked"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A guard closes every activity of the task with finishAffinity, so the screen it covers
        // is never revealed; other modes just finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setResult(RESULT_CANCELED)
                if (guard) finishAffinity() else finish()
            }
        })
        val id = profile
        // A code field appears only for a profile that has a code, and never while setting up the
        // device credential.
        val codeAllowed = id != null && !setupDevice && ProfileSecurity.hasCode(this, id)
        // The device credential is always offered for the app lock and for setup, and for a
        // profile only when its device option is on. For example, a profile with a code and the
        // device option off shows only the code field, and the prompt does not open by itself.
        val deviceAllowed = id == null || setupDevice || ProfileSecurity.device(this, id)
        // "All media" leaves a locked profile for the main one when that one is open.
        val allMedia = id != null && guard && id != GalleryProfiles.ALL && ProfileSecurity.authorized(this, GalleryProfiles.ALL)
        // A profile id that is not in the list still gets the "Profile locked: " title, with an
        // empty name.
        val title = when {
            id != null -> "Profile locked: " + (GalleryProfiles.list(this).firstOrNull { it.id == id }?.name ?: "")
            mode == "enable" -> "Turn on app protection"
            mode == "disable" -> "Turn off app protection"
            else -> "obvoTo locked"
        }
        // The primary color comes from the current theme, falling back to 0 when the attribute
        // does not resolve.
        val primary = Color(MaterialColors.getColor(this, R.attr.colorPrimary, 0))
        val scheme = if (AppAppearance.dark(this)) darkColorScheme(primary = primary) else lightColorScheme(primary = primary)
        setContent {
            MaterialTheme(colorScheme = scheme) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ComposableSingletonsAppUnlockActivityKt.appIconImage()
                        Text(title, style = MaterialTheme.typography.titleLarge)
                        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // The repeated null check lets id be used as non-null inside the click
                        // lambda.
                        if (codeAllowed && id != null) {
                            var code by remember { mutableStateOf("") }
                            OutlinedTextField(
                                value = code,
                                onValueChange = { value -> code = value.filter(Char::isDigit).take(12) },
                                label = { Text("Profile code") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            )
                            // The field is cleared as soon as the code is handed to submit.
                            Button(onClick = { submit(id, code.toCharArray()); code = "" }, enabled = !checking) { Text("Unlock") }
                        }
                        if (deviceAllowed) Button(onClick = ::askDevice) { Text("Use device credential") }
                        if (allMedia) OutlinedButton(onClick = ::openAllMedia, content = ComposableSingletonsAppUnlockActivityKt.allMediaButtonContent)
                    }
                }
            }
        }
        // The device prompt opens by itself when it is the only way in.
        if (savedInstanceState == null && deviceAllowed && !codeAllowed) askDevice()
    }

    private fun askDevice() {
        val prompt = getSystemService(KeyguardManager::class.java)
            ?.createConfirmDeviceCredentialIntent("obvoTo", "Confirm your fingerprint, face, or device PIN/password")
        if (prompt == null) {
            // No screen lock on this device: nothing can confirm the owner, so nothing opens.
            message = "Set a screen lock on this device first"
            // Opening settings may fail when no activity handles the action; that failure is
            // ignored and the message stays.
            runCatching { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
            return
        }
        credential.launch(prompt)
    }

    private fun deviceConfirmed() {
        val id = profile
        // Each branch gives true on success; the app lock branch passes on whatever
        // AppLock.setAuthenticated reports.
        val done = try {
            when {
                id == null -> AppLock.setAuthenticated(this, mode)
                // In setup, the device option is saved for the profile, but the profile is not
                // granted.
                setupDevice -> { ProfileSecurity.setDevice(this, id, true); true }
                else -> { ProfileSecurity.confirmDeviceAuthentication(this, id); ProfileSecurity.grant(this, id); true }
            }
        } catch (e: ProfileSecurity.StorageFailure) { false }
        if (done) unlocked() else message = "The lock setting could not be saved. Please try again."
    }

    /** The code is checked off the main thread: its hash takes a noticeable time by design. */
    private fun submit(id: String, code: CharArray) {
        // Set before launching, and reset once the result arrives, whatever that result is.
        checking = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.Default) {
                // A thrown error becomes a failed result, and its message is shown. An exception
                // with no message sets the message to null, which hides the text.
                runCatching { ProfileSecurity.verify(this@AppUnlockActivity, id, code) }
            }
            checking = false
            when {
                // Only a verified true grants the profile; false falls through to the wrong-code
                // branch.
                result.getOrNull() == true -> { ProfileSecurity.grant(this@AppUnlockActivity, id); unlocked() }
                result.isFailure -> message = result.exceptionOrNull()?.message
                else -> {
                    // If the wait cannot be read, it counts as 0. The seconds are rounded up: 1500
                    // ms shows "2 s" and 1000 ms shows "1 s".
                    val wait = runCatching { ProfileSecurity.waitMillis(this@AppUnlockActivity, id) }.getOrDefault(0L)
                    message = if (wait > 0) "Wrong code. Try again in ${(wait + 999) / 1000} s" else "Wrong code"
                }
            }
        }
    }

    private fun openAllMedia() {
        // Switches to the "All media" profile and closes the screen as unlocked; if the switch
        // fails, its message is shown instead.
        runCatching { GalleryProfiles.activate(this, GalleryProfiles.ALL) }
            .onSuccess { unlocked() }
            .onFailure { message = it.message }
    }

    private fun unlocked() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK)
        finish()
    }
}
