package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.TransferResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/** Async client for the SlickPay API, backed by a Ktor client (any engine). */
public class SlickPayClient(
    apiKey: String,
    internal val http: HttpClient,
    private val base: String = SlickPayEnvironment.Test,
    private val json: Json = SlickPayJson,
) : AutoCloseable {

    private val auth = "Bearer $apiKey"

    /**
     * Inline and reified so the concrete T reaches body() for deserialization.
     */
    private suspend inline fun <reified T> delete(path: String): T = request(HttpMethod.Delete, path)

    // Sends a JSON request; non-2xx answers are turned into a SlickPayException,
    // falling back to the status description when the error body can't be read.
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // Plain concatenation: paths start with "/", so a base ending in "/" would give "//".
        val response = http.request(base + path) {
            this.method = method
            header("Authorization", auth)
            header("Accept", ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // Runs last, so a caller's block can replace the method and content type set above.
            block()
        }
        if (response.status.isSuccess()) return response.body()
        val error = runCatching { response.body<SlickPayError>() }
            .getOrElse { SlickPayError(response.status.description) }
        // Carries the numeric status, e.g. 404, alongside the parsed or fallback error.
        throw SlickPayException(response.status.value, error)
    }

    // ── Transfers ────────────────
    public inner class TransfersClient {

        public suspend fun get(id: String): TransferResponse =
            request(HttpMethod.Get, "/api/v2/users/transfers/$id")

        /**
         * Qualified with this@SlickPayClient because an unqualified call would resolve to this
         * method and recurse.
         */
        public suspend fun delete(id: String): TransferResponse =
            this@SlickPayClient.delete("/api/v2/users/transfers/$id")
    }
}
