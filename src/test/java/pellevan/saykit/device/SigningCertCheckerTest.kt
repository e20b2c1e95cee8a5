/*
 * Tests SigningCertChecker under Robolectric by installing a package whose signer is a fixed
 * three-byte signature. It also wraps the Context so its resources return chosen fingerprint
 * strings. The tests cover match, mismatch, missing configuration, and the error value when no
 * signer is installed. They also check that verifySuspend reads on an IO worker and keeps its
 * first result, while verify checks again.
 */
package pellevan.saykit.device

import android.content.ContextWrapper
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Resources
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The expected hash of the installed signer, in the upper-case, colon-free form the checker
 * reports.
 */
private const val HASH = "7037807198C22A7D2B0807371D763779A84FDFCF"

@RunWith(RobolectricTestRunner::class)
class SigningCertCheckerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by the fake resources to the name of the thread that read the fingerprints, so a test
     * can see which dispatcher ran the read.
     */
    private var readOn: String? = null

    private fun installSigner() {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Replaces the package's signing info with a single fixed signature, which HASH is
        // expected to fingerprint.
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        shadowOf(context.packageManager).installPackage(info)
    }

    /** A context whose sk_entries are the given fingerprints. */
    private fun allowing(vararg fingerprints: String) = object : ContextWrapper(context) {
        override fun getResources() = object : Resources(
            context.assets, context.resources.displayMetrics, context.resources.configuration
        ) {
            // Every array lookup returns the fingerprints whatever the id, and records the reading
            // thread.
            override fun getStringArray(id: Int): Array<String> {
                readOn = Thread.currentThread().name
                return arrayOf(*fingerprints)
            }
        }
    }

    private fun verify(context: ContextWrapper) = SigningCertChecker(Dependencies(context)).verify()

    @Test
    fun `verify matches the signer against the allowed fingerprints, both normalised`() {
        installSigner()
        // Lower case, colons and surrounding spaces must all be normalised away for this to equal
        // HASH.
        val allowed = " 70:37:80:71:98:c2:2a:7d:2b:08:07:37:1d:76:37:79:a8:4f:df:cf "
        assertEquals(SignatureCheckResult(listOf(HASH), SignatureMatch), verify(allowing(allowed)))
    }

    @Test
    fun `verify tells a mismatch from no configuration`() {
        installSigner()
        assertEquals(SignatureMismatch, verify(allowing("AA:BB")).result)
        // A plain wrapper keeps the app's real resources, and their fingerprint list must yield
        // not configured rather than a mismatch.
        assertEquals(SignatureNotConfigured, verify(ContextWrapper(context)).result)
    }

    @Test
    fun `verify reports unreadable certificates as an error value`() {
        // With no signer installed, no hashes are read and the failure comes back as a value
        // instead of a thrown exception.
        assertEquals(SignatureCheckResult(emptyList(), SignatureCheckError("")), verify(allowing(HASH)))
    }

    @Test
    fun `verifySuspend checks once on the IO context and keeps that result`() = runBlocking {
        val checker = SigningCertChecker(Dependencies(allowing(HASH)))
        val first = checker.verifySuspend()
        assertEquals(SignatureCheckError(""), first.result)
        // Dispatchers.IO runs on threads named DefaultDispatcher-worker, so this shows the
        // fingerprints were read on the IO context.
        assertEquals(true, readOn?.startsWith("DefaultDispatcher-worker"))

        installSigner()
        // Even after a signer is installed, verifySuspend returns the same first object, while
        // verify checks again and now matches.
        assertSame(first, checker.verifySuspend())
        assertEquals(SignatureMatch, checker.verify().result)
    }
}
