package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.Contact
import dev.fenletia.slickpay.models.PaginatedResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient(
    private val base: String,
    private val auth: String,
) : AutoCloseable {

    /**
     * Inner class, so requests use the outer client's base and auth.
     */
    inner class ContactsClient internal constructor() {
        /** `GET /api/v2/users/contacts` — paginated list of contacts. */
        suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<Contact> {
            val response = http.prepareGet("$base/api/v2/users/contacts") {
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // A null page or offset omits that query parameter entirely.
                page?.let { parameter("page", it) }
                offset?.let { parameter("offset", it) }
            }.execute()
            // Non-2xx statuses throw SlickPayException with the status code; an error body that
            // won't parse as SlickPayError falls back to the status description.
            return when {
                response.status.isSuccess() -> response.body()
                else -> throw SlickPayException(response.status.value, runCatching { response.body<SlickPayError>() }.getOrElse { SlickPayError(response.status.description) })
            }
        }


    }
}
