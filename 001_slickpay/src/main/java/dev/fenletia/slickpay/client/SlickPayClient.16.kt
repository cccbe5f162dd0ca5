package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.TransferResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Ktor-based SlickPay client. All requests carry the `Authorization` header
 * ([auth] is the fully-formed scheme value) and are sent to [base] joined with the request path.
 */
class SlickPayClient internal constructor(
    private val base: String,
    private val auth: String,
    internal val http: HttpClient,
) : AutoCloseable {

    /**
     * Closes the shared HttpClient, so this client can't send requests afterwards.
     */
    override fun close() = http.close()

    // ---- Internal HTTP primitive ----

    private suspend inline fun <reified T : Any> getJson(path: String): T = request(HttpMethod.Get, path)

    /**
     * Sends a JSON request and decodes a successful response as [T]. Any other status is thrown
     * as a [SlickPayException], carrying the decoded [SlickPayError] or, if that can't be read,
     * one built from the status description.
     */
    private suspend inline fun <reified T : Any> request(method: HttpMethod, path: String): T {
        // Plain concatenation with no separator added, so paths start with "/" and base should
        // have no trailing slash, or the URL gets "//".
        val response = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
        }
        if (!response.status.isSuccess()) {
            // The error body may be empty, non-JSON or of another shape, so a failed decode falls
            // back to the status text and the numeric status is still thrown.
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            throw SlickPayException(response.status.value, err)
        }
        return response.body()
    }

    // ---- Transfers (v2) ----
    inner class TransfersClient {

        /** `GET /api/v2/users/transfers/{id}` — an existing transfer. */
        suspend fun get(id: String): TransferResponse = getJson("/api/v2/users/transfers/$id")
    }

}
