/*
 * Calls the app's client classes directly against the replacement server: confirmation tickets, a
 * diagnostic upload that keeps a crash report until it gets through, and the signed update
 * catalog.
 */
package com.altalin.neonhub.ui

import app.core.ApiClient
import app.core.ApiException
import app.core.CatalogUpdateSource
import app.core.ConfirmationState
import app.core.LaunchDiagnostics
import com.altalin.neonhub.engine.ConfirmationTicket
import com.altalin.neonhub.engine.LaunchHostClient
import java.io.File
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own client code against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private fun ticket(id: String, expires: Long) = ConfirmationTicket.parse(JSONObject().put("confirmation", JSONObject()
        .put("id", id).put("code", "ABCD2345").put("ticket", "c".repeat(64))
        .put("url", "https://confirm.example/confirm").put("ttl", 90).put("expires", expires)))

    @Test
    fun confirmationStatesAndUnknownTicket() {
        Harness.startServer()
        val token = ApiClient().postJson("/v3/account/login", JSONObject().put("username", "neo").put("password", "cyber-pass-1")).getString("accessToken")
        val client = LaunchHostClient(ApiClient())
        // The server takes the status from its own tickets.json entry, comparing that entry's
        // expiry with the current time, not the expiry given to ticket(); an absent id or one of
        // another account gives not found.
        assertEquals(ConfirmationState.PENDING, client.confirmHost(ticket("a".repeat(32), 4102444800), token))
        assertEquals(ConfirmationState.EXPIRED, client.confirmHost(ticket("b".repeat(32), 1735689600), token))
        // If confirmHost returns instead of throwing, exceptionOrNull is null and the cast throws,
        // failing the test.
        val unknown = runCatching { client.confirmHost(ticket("d".repeat(32), 4102444800), token) }.exceptionOrNull() as ApiException
        assertEquals("phone_confirmation_not_found", unknown.errorCode())
    }

    @Test
    fun crashReportIsKeptUntilADiagnosticUploadGoesThrough() {
        val activity = Harness.startActivity()
        val crash = File(activity.noBackupFilesDir, "launch-diagnostics/crash-1.txt").apply { writeText("java.lang.IllegalStateException: boom") }
        // The network call fails: the service's certificate is not trusted for this upload.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The JVM's default context lacks the server's self-signed certificate, so this upload's
        // handshake fails; the trusted factory is restored before the assert, so a failure does
        // not leave later tests without it.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)
        LaunchDiagnostics.upload(activity, "a".repeat(64), "", "launch", null, 0)
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        assertTrue(crash.exists())
        LaunchDiagnostics.upload(activity, "a".repeat(64), "", "launch", null, 0)
        assertFalse(crash.exists())
    }

    @Test
    fun updateCatalogWithoutTheTrustedSignatureIsRefused() {
        Harness.startServer()
        // The server signs its catalog with an EC key generated when it is constructed, so no key
        // the app holds can verify it, and createAttestation must fail.
        assertTrue(runCatching { CatalogUpdateSource().createAttestation() }.isFailure)
    }
}
