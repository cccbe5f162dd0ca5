package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.ContactResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient(
    private val auth: String,
    private val base: String,
    internal val http: HttpClient,
) : AutoCloseable {

    // ---- Contacts ----

    inner class ContactsClient internal constructor() {

        /**
         * Any non-2xx status throws SlickPayException instead of returning.
         */
        suspend fun get(uuid: String): ContactResponse {
            val response = http.request(base + "/api/v2/users/contacts/" + uuid) {
                method = HttpMethod.Get
                // The auth string goes out unchanged as the Authorization value, so any scheme
                // prefix the server expects must already be part of it.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            if (response.status.isSuccess()) {
                return response.body<ContactResponse>()
            }
            // Fall back to the status description when the error body can't be read.
            val error = runCatching {
                response.body<SlickPayError>()
            }.getOrElse { SlickPayError(response.status.description) }
            // The numeric status travels alongside the error, so callers can branch on it even
            // when only the status description was recovered.
            throw SlickPayException(response.status.value, error)
        }
    }
}
