package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.ContactResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.UpdateContactRequest

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class SlickPayClient internal constructor(
    private val base: String,
    private val auth: String,
) : AutoCloseable {

    public inner class ContactsClient {
        /**
         * Sends a PUT for one contact and returns the decoded contact. Any non-2xx status throws
         * SlickPayException instead.
         */
        public suspend fun update(uuid: String, request: UpdateContactRequest): ContactResponse {
            val body: Any? = request
            val response = http.request("$base/api/v2/users/contacts/$uuid") {
                method = HttpMethod.Put
                // The auth value is sent verbatim, so it must already include any scheme prefix
                // the API expects.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                if (body != null) {
                    setBody(body)
                }
            }
            if (response.status.isSuccess()) {
                return response.body<ContactResponse>()
            }
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // The exception carries the numeric status, such as 404, along with the parsed or
            // fallback error.
            throw SlickPayException(response.status.value, error)
        }
    }
}
