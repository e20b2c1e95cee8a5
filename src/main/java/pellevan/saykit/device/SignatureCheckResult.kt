/*
 * Describes a signing-certificate check: the certificate hashes that were read and one outcome.
 */
package pellevan.saykit.device

internal interface SignatureVerifier

internal data class SignatureCheckResult(
    val certificateHashes: List<String>,
    val result: SignatureStatus,
)

/**
 * Sealed, so a when over the outcome must cover error, not configured, match and mismatch.
 */
internal sealed interface SignatureStatus

internal data class SignatureCheckError(val message: String) : SignatureStatus

internal data object SignatureNotConfigured : SignatureStatus

internal data object SignatureMatch : SignatureStatus

internal data object SignatureMismatch : SignatureStatus
