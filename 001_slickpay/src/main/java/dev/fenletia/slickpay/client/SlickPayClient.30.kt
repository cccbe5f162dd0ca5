package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AggregationResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.UpdateAggregationRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * SlickPay API v2 client. Connection-oriented: suspend calls make real HTTP requests and throw
 * [SlickPayException] (carrying the HTTP status + SlickPay error body) on non-2xx responses.
 *
 * ```
 * val client = SlickPayClient(apiKey = "…")           // defaults to the staging URL
 * val link = client.paymentLinks.create(params)        // suspend, returns the created link
 * client.close()                                       // or use .use { }
 * ```
 */
public class SlickPayClient(
    apiKey: String,
    baseUrl: String = SlickPayEnvironment.STAGING.baseUrl,
    engine: HttpClientEngine? = null,
) : AutoCloseable {
    private val base = baseUrl.trimEnd('/')
    private val auth = "Bearer $apiKey"

    internal val http = (engine?.let { HttpClient(it, BASE_CONFIG) } ?: HttpClient(BASE_CONFIG))

    /**
     * Inner class, so calls share the outer client's connection pool, base URL and auth header.
     */
    public inner class AggregationsClient {
        /** PUT /api/v2/users/aggregations/{id} — update an aggregation. */
        public suspend fun update(id: String, request: UpdateAggregationRequest): AggregationResponse =
            put("/api/v2/users/aggregations/$id", request)
    }

    /**
     * A null body sends no body, but the JSON content type is still declared.
     */
    private suspend inline fun <reified T> put(path: String, body: Any?): T =
        request(HttpMethod.Put, path) { if (body != null) setBody(body) }

    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // The caller's block runs after the defaults, so it can add to or replace the headers
            // set above.
            block()
        }
        if (response.status.isSuccess()) return response.body()
        // Fall back to the status text when the error body can't be read
        val err = runCatching { response.body<SlickPayError>() }
            .getOrElse { SlickPayError(response.status.description) }
        // Any non-2xx status, including redirects left unfollowed, ends here.
        throw SlickPayException(response.status.value, err)
    }
}
