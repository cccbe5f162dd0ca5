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

class SlickPayClient : AutoCloseable {
    private val base: String = ""

    private val auth: String = ""

    /**
     * Inner, so every call uses the outer client's base and auth.
     */
    inner class AggregationsClient {
        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<JsonElement> = run {
            val response = http.request {
                url("$base/api/v2/users/aggregations")
                method = HttpMethod.Get
                // The auth value is sent verbatim; no scheme prefix is added.
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // Each of page and offset is sent only when non-null.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            // Any non-2xx status throws SlickPayException with the numeric code rather than
            // returning a page.
            if (response.status.isSuccess()) response.body<PaginatedResponse<JsonElement>>()
            else throw SlickPayException(
                response.status.value,
                // Fall back to the status text when the error body can't be read
                runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) },
            )
        }
    }
}
