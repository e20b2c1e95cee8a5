/*
 * Checks whether the app's signing certificates match fingerprints listed in a string array
 * resource. verify takes SHA-1 hex digests of each signer, normalizes them and the configured
 * entries the same way, and classifies the outcome as error, not configured, match or mismatch.
 * verifySuspend runs verify on the IO context once and caches the result behind a mutex, so
 * concurrent callers wait and later callers reuse the first result, while verify itself recomputes
 * on every call.
 */
package pellevan.saykit.device

import android.content.pm.PackageManager
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import pellevan.shared.util.getEmptyString

internal class SigningCertChecker(private val host: Dependencies) :
    SignatureVerifier,
    ContextProvider by host {
    private val lock = Mutex()
    private var lastResult: SignatureCheckResult? = null

    suspend fun verifySuspend(): SignatureCheckResult = lock.withLock {
        withContext(host.coroutineContexts.io.value) {
            lastResult ?: verify().also {
                lastResult = it
            }
        }
    }

    fun verify(): SignatureCheckResult {
        // A failure while reading signing info is captured instead of thrown and becomes
        // SignatureCheckError below.
        val certificateHashes = runCatching {
            getCertificateHashes()
        }

        // Configured fingerprints, normalized for comparison
        val allowedHashes = runCatching {
            // A missing or unreadable array is treated as empty, which gives
            // SignatureNotConfigured only when the certificates were read successfully, because
            // the error branch is checked first.
            context
                .resources
                .getStringArray(R.array.sk_entries)
        }
            .getOrElse { emptyArray() }
            .asSequence()
            .map { normalizeFingerprint(it) }
            .filter { it.isNotEmpty() }
            .toSet()

        val result = when {
            certificateHashes.isFailure -> {
                SignatureCheckError(
                    message = certificateHashes.exceptionOrNull()?.message ?: getEmptyString(),
                )
            }
            else -> {
                val isMatched = allowedHashes.any { allowedHash ->
                    certificateHashes.getOrThrow().any { certificateHash ->
                        allowedHash == normalizeFingerprint(certificateHash)
                    }
                }

                when {
                    allowedHashes.isEmpty() -> SignatureNotConfigured
                    isMatched -> SignatureMatch
                    else -> SignatureMismatch
                }
            }
        }

        // On failure the hashes list is empty and the error carries the exception message.
        return SignatureCheckResult(
            certificateHashes = certificateHashes.getOrDefault(emptyList()),
            result = result,
        )
    }

    private fun getCertificateHashes(): List<String> {
        val packageName = context.packageName
        val signingInfo = context.packageManager
            .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo!!

        val signers = signingInfo.apkContentsSigners
        val digest = MessageDigest.getInstance("SHA-1")

        // One digest per signer; the MessageDigest instance is reused because each digest call
        // resets it.
        return signers.map { signature ->
            digest.digest(signature.toByteArray()).joinToString(separator = getEmptyString()) { byte ->
                byte.toHexByte()
            }
        }
    }

    private companion object {
        fun normalizeFingerprint(value: String): String {
            // For example, "ab:cd:ef " becomes "ABCDEF", so colon-separated and plain fingerprints
            // compare equal.
            return value.uppercase().replace(":", getEmptyString()).trim()
        }

        private fun Byte.toHexByte(): CharSequence {
            // Masking with 0xFF maps negative bytes to 0..255, so -1 becomes "FF" rather than a
            // sign-extended value.
            return String.format("%02X", toInt() and 0xFF)
        }
    }
}
