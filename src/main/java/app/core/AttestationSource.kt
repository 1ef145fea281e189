package app.core

import java.io.InputStream

/** Where an update comes from: a verified statement of what to download, and its bytes. */
interface AttestationSource<out A, in U> {
    /** The verified attestation; throws if it cannot be verified. */
    fun createAttestation(): A

    fun openStream(update: U): InputStream
}
