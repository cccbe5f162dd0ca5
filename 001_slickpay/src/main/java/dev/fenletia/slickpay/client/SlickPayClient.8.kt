package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AccountResponse

import io.ktor.client.HttpClient

/**
 * Idempotency-Key header pair for the given key.
 * Null when the caller did not supply one.
 */
private fun SlickPayClient.idemHeader(key: String?): Pair<String, String>? =
    key?.let { "Idempotency-Key" to it }

/**
 * Typed SDK for the SlickPay REST API.
 *
 * Use [create] to obtain a pooled singleton, or the constructor for a one-off.
 * Call [close] when done to release the HTTP client.
 */
class SlickPayClient(
    private val secretKey: String,
    private val testMode: Boolean,
    internal val http: HttpClient,
) : AutoCloseable {

    /**
     * Picked once at construction, so a client stays on the sandbox or on the live base for its
     * whole life.
     */
    private val base = if (testMode) SlickPayEndpoints.SANDBOX_BASE else SlickPayEndpoints.BASE
    private val auth = "Bearer $secretKey"

    /** Creates a customer account. */
    suspend fun createCustomerAccount(
        request: CreateAccountRequest,
        idempotencyKey: String? = null,
    ): AccountResponse = accounts.create(request, idempotencyKey)

    /**
     * An inner class, so its calls reach the enclosing client's helpers.
     */
    inner class AccountsClient {

        // The uuid goes into the path exactly as given.
        suspend fun delete(uuid: String): AccountResponse =
            this@SlickPayClient.delete<AccountResponse>("/api/v2/users/accounts/$uuid")
    }

}
