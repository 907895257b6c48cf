/*
 * Connects Tauri commands to Android's BiometricPrompt, so that the app lock opens only when the
 * user unlocks a keystore AES key with strong biometrics. authenticate can create the key first,
 * then builds an encrypting cipher and shows the prompt. The prompt callback checks that the
 * returned cipher can really encrypt before it reports success. Only one Attempt is in flight at a
 * time: finish clears it, deletes the key where needed and resolves the stored invoke with one of
 * "verified", "cancelled", "invalidated" or "unavailable".
 */
package com.jalrano.mobile

import compat.KeyGenSpecCompat

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.os.ExecutorCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.security.KeyStore
import java.security.SecureRandom
import java.util.regex.Pattern

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

@TauriPlugin
class AppLockBiometricPlugin(private val host: Activity) : Plugin(host) {
    /**
     * Keeps the pending invoke and the cipher handed to the prompt, so the success callback can
     * tell whether the cipher it gets back is the one this attempt issued.
     */
    private data class Attempt(
        val invoke: Invoke,
        val alias: String,
        val enroll: Boolean,
        var cipher: Cipher? = null,
    )

    /**
     * Non-null while a prompt is pending. Any further authenticate call in that time is answered
     * "unavailable" at once.
     */
    private var active: Attempt? = null
    private val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
    /**
     * Built once and reused, and tied to the activity. Callbacks run on the main thread, through
     * mainExecutor on API 28 and later or through a Handler on the main looper below that.
     */
    private val prompt by lazy {
        val plugin = this
        val activity = this.activity
        val executor = if (Build.VERSION.SDK_INT >= 28) host.mainExecutor else ExecutorCompat.create(Handler(host.mainLooper))
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // User, negative-button and system cancels map to "cancelled". No enrolled
                // biometrics maps to "invalidated", which also deletes the key in finish. Every
                // other error is "unavailable".
                plugin.finish(when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_CANCELED -> "cancelled"
                    BiometricPrompt.ERROR_NO_BIOMETRICS -> "invalidated"
                    else -> "unavailable"
                })
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                try {
                    // Success counts only if the activity is still started and the cipher is the
                    // very object issued. A failed check throws IllegalStateException, which gives
                    // "unavailable".
                    check(plugin.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
                    val cipher = requireNotNull(result.cryptoObject?.cipher)
                    check(cipher === plugin.active?.cipher)
                    // Encrypting random data proves the authenticated key is actually usable.
                    val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
                    cipher.doFinal(bytes)
                    plugin.finish("verified")
                } catch (e: KeyPermanentlyInvalidatedException) {
                    plugin.finish("invalidated")
                } catch (e: Exception) {
                    plugin.finish("unavailable")
                }
            }
        }
        BiometricPrompt(activity, executor, callback)
    }

    @Command
    fun availability(invoke: Invoke) {
        val result = BiometricManager.from(host).canAuthenticate(strong)
        answer(invoke, when (result) {
            // An unknown status is treated as available; the prompt reports real failures.
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN,
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "notEnrolled"
            else -> "unavailable"
        })
    }

    @Command
    fun authenticate(invoke: Invoke) = host.runOnUiThread { runAuthenticate(invoke) }

    fun runAuthenticate(invoke: Invoke) {
        // Refuses a second concurrent attempt, and refuses when the activity isn't in the
        // foreground.
        if (active != null || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            answer(invoke, "unavailable")
            return
        }
        val request: AppLockBiometricKeyArgs
        val alias: String
        try {
            request = invoke.parseArgs(AppLockBiometricKeyArgs::class.java)
            alias = alias(request.keyId)
        } catch (e: Exception) {
            // A missing or malformed keyId is answered here; thrown, it would end the UI thread.
            answer(invoke, "unavailable")
            return
        }
        // Set before the try block, so finish in the catch clauses has an attempt to resolve and
        // clean up.
        active = Attempt(invoke, alias, request.enroll)
        try {
            if (request.enroll) createKey(alias)
            // A missing alias (never enrolled, or already removed) is reported as "invalidated".
            val stored = keystore().getKey(alias, null) as? SecretKey
                ?: run {
                    finish("invalidated")
                    return
                }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, stored)
            }
            // Stored so onAuthenticationSucceeded can compare identity with the cipher in the
            // result.
            active?.cipher = cipher
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(if (request.enroll) "开启 JalraNo 指纹解锁" else "解锁 JalraNo")
                .setAllowedAuthenticators(strong)
                .setNegativeButtonText(if (request.enroll) "取消" else "使用应用锁密码")
                .build()
            // Wrapping the cipher in a CryptoObject means its key can only be used once this
            // authentication succeeds.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } catch (e: KeyPermanentlyInvalidatedException) {
            finish("invalidated")
        } catch (e: Exception) {
            finish("unavailable")
        }
    }

    @Command
    fun removeKey(invoke: Invoke) {
        val request = invoke.parseArgs(AppLockBiometricKeyArgs::class.java)
        remove(alias(request.keyId))
        invoke.resolve()
    }

    private fun finish(value: String) {
        // A second call after active is cleared returns without answering, so each invoke is
        // resolved at most once.
        val attempt = active ?: return
        active = null
        // A failed enrollment leaves no key behind; an invalidated key is always dropped.
        if (value == "invalidated" || (attempt.enroll && value != "verified")) remove(attempt.alias)
        answer(attempt.invoke, value)
    }

    private fun answer(invoke: Invoke, value: String) = invoke.resolve(JSObject().put("result", value))

    private fun createKey(alias: String) {
        // The key is encrypt-only AES/GCM without padding. It needs user authentication and is
        // invalidated when new biometrics are enrolled.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= 30) {
            KeyGenSpecCompat.setPerUseAuthentication(spec)
        } else {
            @Suppress("DEPRECATION")
            spec.setUserAuthenticationValidityDurationSeconds(-1)
        }
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec.build()) }
            .generateKey()
    }

    private fun alias(value: String): String {
        // keyId must be exactly 32 lowercase hex characters. For example, "abc" or uppercase hex
        // makes require throw IllegalArgumentException.
        require(Pattern.compile("[a-f0-9]{32}").matcher(value).matches())
        return "jalrano-app-lock-$value"
    }

    private fun keystore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Deletion failures are swallowed, and .let {} turns the result into Unit.
     */
    private fun remove(alias: String) = runCatching { keystore().deleteEntry(alias) }.let {}

    private val activity get() = host as FragmentActivity
}
