package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.PaginatedResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

class SlickPayClient(
    private val config: SlickPayClientConfig,
) : AutoCloseable {

    /**
     * This is an inner class, so each call reuses this client's trimmed base URL and its prebuilt
     * Authorization header.
     */
    val transfers: TransfersClient = TransfersClient()

    /**
     * Trailing slashes are trimmed because each path is appended with a leading "/"; a base ending
     * in "/" would otherwise produce "//api".
     */
    private val base: String = config.baseUrl.trimEnd('/')
    private val auth: String = "Bearer ${config.apiKey}"

    inner class TransfersClient {

        /**
         * `GET /api/v2/users/transfers` — List your transfers with pagination.
         *
         * Returns a paginated list of transfers.
         *
         * @param page — Page number to fetch.
         * @param offset — Offset for pagination.
         * @throws SlickPayException on an HTTP error status (4xx/5xx).
         */
        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<JsonElement> {
            val response = http.request {
                url("$base/api/v2/users/transfers")
                method = HttpMethod.Get
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // A null page or offset adds no query parameter at all, rather than sending an
                // empty value.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            return if (response.status.isSuccess()) {
                response.body<PaginatedResponse<JsonElement>>()
            } else {
                // Fall back to the status description when the error body can't be read
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                // Every non-2xx response throws, carrying the numeric status with the parsed or
                // fallback error.
                throw SlickPayException(response.status.value, error)
            }
        }

    }

}
