package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.PaginatedResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonElement

class SlickPayClient : AutoCloseable {
    private val base: String
    /**
     * Sent unchanged as the Authorization header value, so any scheme prefix must already be
     * included.
     */
    private val auth: String

    /**
     * `/api/v2/users/invoices` — the invoices of the account.
     * Responses are paginated (`?page&offset`); each item is surfaced here as a raw [JsonElement].
     */
    inner class InvoicesClient {
        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<JsonElement> {
            // Plain concatenation, so base should not end with a slash.
            val response = http.request(base + "/api/v2/users/invoices") {
                method = HttpMethod.Get
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // A null page or offset omits that parameter entirely, so the server's default
                // applies instead of zero.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }
            if (response.status.isSuccess()) return response.body()
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // Every non-2xx status ends here, giving the caller the numeric code with the parsed
            // or fallback error.
            throw SlickPayException(response.status.value, error)
        }
    }
}
